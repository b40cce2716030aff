/*
 * Models a page of users with a cursor string, and the ProtoAdapter that maps users to repeated
 * field 1 and cursor to field 2. The constructor stores users through immutableCopyOf, giving the
 * message its own read-only list. encodedSize, both encode methods and decode must agree on the
 * field numbers and on leaving out an empty cursor. Any other tag is kept in unknownFields and
 * written back.
 */
package clientapi.followers.v1

import clientapi.common.v1.User
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

class FollowerListResponse(
  users: List<User>,
  cursor: String,
  unknownFields: ByteString
) : Message<FollowerListResponse, Nothing>(ADAPTER, unknownFields) {
  public val users: List<User> = immutableCopyOf("users", users)

  public val cursor: String = cursor

  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a compatibility build. See https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FollowerListResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (users != other.users) return false
    if (cursor != other.cursor) return false
    return true
  }

  /**
   * The hash is cached in the base class field, where 0 means not yet computed, so a result that
   * really is 0 is recomputed on every call. It folds in unknownFields, then users, then cursor,
   * using multiplier 37.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + users.hashCode()
      result = result * 37 + cursor.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty users list is left out of the text, while cursor is printed even when it is empty.
    if (users.isNotEmpty()) result += """users=$users"""
    result += """cursor=${sanitize(cursor)}"""
    return result.joinToString(prefix = "FollowerListResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FollowerListResponse> = object : ProtoAdapter<FollowerListResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      FollowerListResponse::class, 
      "type.googleapis.com/clientapi.followers.v1.FollowerListResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/followers/v1/followers.proto"
    ) {
      override fun encodedSize(`value`: FollowerListResponse): Int {
        var size = value.unknownFields.size
        size += User.ADAPTER.asRepeated().encodedSizeWithTag(1, value.users)
        // Following proto3 defaults, an empty cursor is not written, and decode maps a missing
        // field 2 back to "", so the two cases cannot be told apart.
        if (value.cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.cursor)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: FollowerListResponse) {
        User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end, so this method writes the fields in the
      // opposite order of the forward encode and the resulting bytes match it.
      @Suppress("DEPRECATION")
      override fun encode(writer: ReverseProtoWriter, `value`: FollowerListResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
      }

      override fun decode(reader: ProtoReader): FollowerListResponse {
        var cursor: String? = null
        val users = mutableListOf<User>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag 1 appends one decoded User, which preserves wire order. If tag 2 appears
            // more than once, the last value read wins.
            1 -> users.add(User.ADAPTER.decode(reader))
            2 -> cursor = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FollowerListResponse(
          users = users,
          cursor = cursor ?: "",
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: FollowerListResponse): FollowerListResponse = FollowerListResponse(
        users = value.users.redactElements(User.ADAPTER),
        cursor = value.cursor,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
