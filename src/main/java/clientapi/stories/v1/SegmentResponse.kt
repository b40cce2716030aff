/*
 * Holds an immutable reply that pairs a story segment with its author and the viewer's push state,
 * and converts it to and from protobuf bytes through its ADAPTER. All three fields are nullable
 * messages: null means the field was absent on the wire, and a null field is skipped in size,
 * encoding and toString. Decoding fills local variables tag by tag and then calls the constructor
 * once. Bytes under tags it does not handle are kept in unknownFields and written back after the
 * known fields, so they survive a round trip. encodedSize must add up exactly what encode writes.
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

public class SegmentResponse(
  public val segment: SegmentView?,
  public val author: User?,
  public val viewer_push_state: ViewerStoryPushState?,
  unknownFields: ByteString,
) : Message<SegmentResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder, so changing a field means constructing a new SegmentResponse.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("type SegmentResponse has no mutable state")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SegmentResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (segment != other.segment) return false
    if (author != other.author) return false
    if (viewer_push_state != other.viewer_push_state) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed; a value
    // whose hash really is 0 is recomputed on each call, which gives the same result each time
    // because the fields never change.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (segment?.hashCode() ?: 0)
      result = result * 37 + (author?.hashCode() ?: 0)
      result = result * 37 + (viewer_push_state?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (segment != null) result += """segment=$segment"""
    if (author != null) result += """author=$author"""
    if (viewer_push_state != null) result += """viewer_push_state=$viewer_push_state"""
    return result.joinToString(prefix = "SegmentResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SegmentResponse> = object :
        ProtoAdapter<SegmentResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      SegmentResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.SegmentResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: SegmentResponse): Int {
        var size = value.unknownFields.size
        if (value.segment != null) size += SegmentView.ADAPTER.encodedSizeWithTag(1, value.segment)
        if (value.author != null) size += User.ADAPTER.encodedSizeWithTag(2, value.author)
        if (value.viewer_push_state != null) size +=
            ViewerStoryPushState.ADAPTER.encodedSizeWithTag(4, value.viewer_push_state)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SegmentResponse) {
        if (value.segment != null) SegmentView.ADAPTER.encodeWithTag(writer, 1, value.segment)
        if (value.author != null) User.ADAPTER.encodeWithTag(writer, 2, value.author)
        if (value.viewer_push_state != null) ViewerStoryPushState.ADAPTER.encodeWithTag(writer, 4,
            value.viewer_push_state)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so unknown fields go first and tags
      // descend 4, 2, 1; the resulting bytes match the forward encode, with tags 1, 2, 4 followed
      // by unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: SegmentResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.viewer_push_state != null) ViewerStoryPushState.ADAPTER.encodeWithTag(writer, 4,
            value.viewer_push_state)
        if (value.author != null) User.ADAPTER.encodeWithTag(writer, 2, value.author)
        if (value.segment != null) SegmentView.ADAPTER.encodeWithTag(writer, 1, value.segment)
      }

      override fun decode(reader: ProtoReader): SegmentResponse {
        var segment: SegmentView? = null
        var author: User? = null
        var viewer_push_state: ViewerStoryPushState? = null
        // A repeated tag overwrites the earlier value, so the last segment, author or push state
        // on the wire wins; tag 3 and any other unlisted tag goes to readUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> segment = SegmentView.ADAPTER.decode(reader)
            2 -> author = User.ADAPTER.decode(reader)
            4 -> viewer_push_state = ViewerStoryPushState.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SegmentResponse(
          segment = segment,
          author = author,
          viewer_push_state = viewer_push_state,
          unknownFields = unknownFields
        )
      }

      // Each present sub-message is redacted by its own adapter, and unknownFields are dropped, so
      // unknown bytes never reach the redacted copy.
      override fun redact(value: SegmentResponse): SegmentResponse = SegmentResponse(
        segment = value.segment?.let(SegmentView.ADAPTER::redact),
        author = value.author?.let(User.ADAPTER::redact),
        viewer_push_state = value.viewer_push_state?.let(ViewerStoryPushState.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
