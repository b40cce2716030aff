/*
 * Carries a list of User records and a cursor string as a protobuf message, with a ProtoAdapter
 * that handles size, encoding in both directions, decoding and redaction. Users travel as repeated
 * field 1 and the cursor as field 2. Tags outside those two are collected into unknownFields on
 * decode and appended unchanged on encode. Every adapter method must use the same field numbers
 * and the same empty-cursor rule to stay byte-compatible with the others.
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

class FollowingListResponse(
  users: List<User>,
  cursor: String,
  unknownFields: ByteString
) : Message<FollowingListResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Held as a read-only copy made by immutableCopyOf, so later changes to the list passed in do
   * not show through.
   */
  public val users: List<User> = immutableCopyOf("users", users)

  public val cursor: String = cursor

  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a compatibility build. See https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FollowingListResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (users != other.users) return false
    if (cursor != other.cursor) return false
    return true
  }

  /**
   * Computed once and cached in super.hashCode, where a zero value counts as not yet computed.
   * With h0 = unknownFields.hashCode(), the result is (h0 * 37 + users.hashCode()) * 37 +
   * cursor.hashCode().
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
    if (users.isNotEmpty()) result += """users=$users"""
    result += """cursor=${sanitize(cursor)}"""
    return result.joinToString(prefix = "FollowingListResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FollowingListResponse> = object : ProtoAdapter<FollowingListResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      FollowingListResponse::class, 
      "type.googleapis.com/clientapi.followers.v1.FollowingListResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/followers/v1/followers.proto"
    ) {
      override fun encodedSize(`value`: FollowingListResponse): Int {
        var size = value.unknownFields.size
        size += User.ADAPTER.asRepeated().encodedSizeWithTag(1, value.users)
        // The users term is added unconditionally, and an empty list contributes nothing through
        // the repeated adapter. An empty cursor is skipped here, just as in both encode methods.
        if (value.cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.cursor)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: FollowingListResponse) {
        User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        writer.writeBytes(value.unknownFields)
      }

      // The order is reversed relative to the forward encode because this writer prepends. Unknown
      // bytes go in first so that they end up last.
      @Suppress("DEPRECATION")
      override fun encode(writer: ReverseProtoWriter, `value`: FollowingListResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
      }

      override fun decode(reader: ProtoReader): FollowingListResponse {
        var cursor: String? = null
        val users = mutableListOf<User>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> users.add(User.ADAPTER.decode(reader))
            2 -> cursor = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FollowingListResponse(
          users = users,
          cursor = cursor ?: "",
          unknownFields = unknownFields
        )
      }

      // Each user is redacted through User.ADAPTER and the unknown bytes are dropped, while the
      // cursor is copied unchanged.
      override fun redact(`value`: FollowingListResponse): FollowingListResponse = FollowingListResponse(
        users = value.users.redactElements(User.ADAPTER),
        cursor = value.cursor,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
