/*
 * Describes one entry of TopViewersResponse as an immutable proto3 message: an optional nested
 * User, a view_count and a last_seen_unix_ms value, plus unrecognised wire bytes. The companion
 * ADAPTER encodes the User through User.ADAPTER under tag 1 and both longs as int64 under tags 2
 * and 3. It leaves out a null user and zero longs, and decode rebuilds the instance from the tag
 * stream. Unlike StoryTextPayload, the constructor has no default arguments, so every value must
 * be passed.
 */
package clientapi.stories.v1

import clientapi.common.v1.User
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class TopViewerView(
  user: User?,
  view_count: Long,
  last_seen_unix_ms: Long,
  unknownFields: ByteString,
) : Message<TopViewerView, Nothing>(ADAPTER, unknownFields) {
  public val user: User? = user

  public val view_count: Long = view_count

  public val last_seen_unix_ms: Long = last_seen_unix_ms

  override fun newBuilder(): Nothing = throw
      AssertionError("TopViewerView is immutable, use copy to change fields")

  /**
   * user is compared with User's own equals, and two null users count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TopViewerView) return false
    if (unknownFields != other.unknownFields) return false
    if (user != other.user) return false
    if (view_count != other.view_count) return false
    if (last_seen_unix_ms != other.last_seen_unix_ms) return false
    return true
  }

  /**
   * A null user adds 0 to the running total, so it hashes differently from any non-null user whose
   * hash is not 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (user?.hashCode() ?: 0)
      result = result * 37 + view_count.hashCode()
      result = result * 37 + last_seen_unix_ms.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * user is omitted when null, but both longs are always printed, even at 0.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (user != null) result += """user=$user"""
    result += """view_count=$view_count"""
    result += """last_seen_unix_ms=$last_seen_unix_ms"""
    return result.joinToString(prefix = "TopViewerView{", separator = ", ", postfix = "}")
  }

  public fun copy(
    user: User? = this.user,
    view_count: Long = this.view_count,
    last_seen_unix_ms: Long = this.last_seen_unix_ms,
    unknownFields: ByteString = this.unknownFields,
  ): TopViewerView = TopViewerView(user, view_count, last_seen_unix_ms, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TopViewerView> = object : ProtoAdapter<TopViewerView>(
      FieldEncoding.LENGTH_DELIMITED, 
      TopViewerView::class, 
      "type.googleapis.com/clientapi.stories.v1.TopViewerView", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // Mirrors encode's checks. Example: view_count 300 under tag 2 costs 1 tag byte + 2 varint
      // bytes = 3 bytes. A negative value is written by int64 as a ten-byte varint, so it would
      // cost 11 bytes.
      override fun encodedSize(`value`: TopViewerView): Int {
        var size = value.unknownFields.size
        if (value.user != null) size += User.ADAPTER.encodedSizeWithTag(1, value.user)
        if (value.view_count != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2,
            value.view_count)
        if (value.last_seen_unix_ms != 0L) size +=
            ProtoAdapter.INT64.encodedSizeWithTag(3, value.last_seen_unix_ms)
        return size
      }

      // A non-null user is written as a nested tag-1 message even if its own fields are all
      // defaults, so decode gets back a non-null user rather than null.
      override fun encode(writer: ProtoWriter, `value`: TopViewerView) {
        if (value.user != null) User.ADAPTER.encodeWithTag(writer, 1, value.user)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.view_count)
        if (value.last_seen_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3,
            value.last_seen_unix_ms)
        writer.writeBytes(value.unknownFields)
      }

      // Writes in reverse, with unknownFields first and then tags 3 down to 1, so the finished
      // bytes match the forward encode's order.
      override fun encode(writer: ReverseProtoWriter, `value`: TopViewerView) {
        writer.writeBytes(value.unknownFields)
        if (value.last_seen_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3,
            value.last_seen_unix_ms)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.view_count)
        if (value.user != null) User.ADAPTER.encodeWithTag(writer, 1, value.user)
      }

      // A missing tag 1 leaves user null. If tag 1 appears twice, the later User replaces the
      // earlier one.
      override fun decode(reader: ProtoReader): TopViewerView {
        var user: User? = null
        var view_count: Long = 0L
        var last_seen_unix_ms: Long = 0L
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> user = User.ADAPTER.decode(reader)
            2 -> view_count = ProtoAdapter.INT64.decode(reader)
            3 -> last_seen_unix_ms = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TopViewerView(
          user = user,
          view_count = view_count,
          last_seen_unix_ms = last_seen_unix_ms,
          unknownFields = unknownFields
        )
      }

      // The nested user is passed through User.ADAPTER.redact, with null kept as null, and
      // unknownFields is dropped; both counts are kept as they are.
      override fun redact(`value`: TopViewerView): TopViewerView = value.copy(
        user = value.user?.let(User.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed version id for Java serialization of this message type.
    private const val serialVersionUID: Long = 0L
  }
}
