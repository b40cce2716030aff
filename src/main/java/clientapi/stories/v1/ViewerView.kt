/*
 * Defines a proto3 message for one viewer entry. It holds an optional user, an optional timestamp,
 * a like flag and a count, plus any unrecognised bytes kept from decoding. The companion ADAPTER
 * does all the wire work: encodedSize and both encode overloads skip fields at their default
 * value, decode rebuilds an instance tag by tag, and redact strips unknown bytes while redacting
 * the nested user. Instances are immutable and have no builder, so new values come only from the
 * constructor or from decode.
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
import java.time.Instant
import okio.ByteString

/**
 * unknownFields holds the bytes of tags this class does not read, so they survive a decode and
 * re-encode round trip and also take part in equality.
 */
class ViewerView(
  val user: User? = null,
  val viewed_at: Instant? = null,
  val liked: Boolean = false,
  val view_count: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ViewerView, Nothing>(ADAPTER, unknownFields) {
  // No builder is generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ViewerView) return false
    if (unknownFields != other.unknownFields) return false
    if (user != other.user) return false
    if (viewed_at != other.viewed_at) return false
    if (liked != other.liked) return false
    if (view_count != other.view_count) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cached field from Message where 0 means not yet computed, so a message whose
    // hash really is 0 recomputes it on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (user?.hashCode() ?: 0)
      result = result * 37 + (viewed_at?.hashCode() ?: 0)
      result = result * 37 + liked.hashCode()
      result = result * 37 + view_count.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * A null user or viewed_at is left out, while liked and view_count always appear, even at their
   * defaults.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (user != null) result += """user=$user"""
    if (viewed_at != null) result += """viewed_at=$viewed_at"""
    result += """liked=$liked"""
    result += """view_count=$view_count"""
    return result.joinToString(prefix = "ViewerView{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ViewerView> = object : ProtoAdapter<ViewerView>(
      FieldEncoding.LENGTH_DELIMITED, 
      ViewerView::class, 
      "type.googleapis.com/clientapi.stories.v1.ViewerView", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(`value`: ViewerView): Int {
        var size = value.unknownFields.size
        size += User.ADAPTER.encodedSizeWithTag(1, value.user)
        size += ProtoAdapter.INSTANT.encodedSizeWithTag(2, value.viewed_at)
        // Proto3 does not write default values, so liked=false and view_count=0 add nothing. A
        // view_count of 150 adds one key byte plus a two-byte varint, for 3 bytes.
        if (value.liked != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.liked)
        if (value.view_count != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.view_count)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ViewerView) {
        User.ADAPTER.encodeWithTag(writer, 1, value.user)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 2, value.viewed_at)
        if (value.liked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.liked)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.view_count)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds its output back to front, so writing the unknown bytes first and
      // user last gives the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ViewerView) {
        writer.writeBytes(value.unknownFields)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.view_count)
        if (value.liked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.liked)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 2, value.viewed_at)
        User.ADAPTER.encodeWithTag(writer, 1, value.user)
      }

      override fun decode(reader: ProtoReader): ViewerView {
        var user: User? = null
        var viewed_at: Instant? = null
        var liked: Boolean = false
        var view_count: Long = 0L
        // If a tag appears more than once, the later value replaces the earlier one, and this
        // includes the nested user.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> user = User.ADAPTER.decode(reader)
            2 -> viewed_at = ProtoAdapter.INSTANT.decode(reader)
            3 -> liked = ProtoAdapter.BOOL.decode(reader)
            4 -> view_count = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ViewerView(
          user = user,
          viewed_at = viewed_at,
          liked = liked,
          view_count = view_count,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps the timestamp, flag and count as they are, passes a non-null user through
      // its own adapter's redact, and drops unknown fields.
      override fun redact(`value`: ViewerView): ViewerView = ViewerView(
        user = value.user?.let(User.ADAPTER::redact),
        viewed_at = value.viewed_at,
        liked = value.liked,
        view_count = value.view_count,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
