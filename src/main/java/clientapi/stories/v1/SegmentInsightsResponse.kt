/*
 * Wraps a list of SegmentInsightsView messages as a proto3 response and serialises it through
 * ADAPTER. ADAPTER hands each element to SegmentInsightsView.ADAPTER under field tag 1. Decoding
 * appends one element for each occurrence of tag 1, in the order they appear. Unrecognised tags
 * are kept in unknownFields and written back on encode. Redacting redacts each element and drops
 * the unknown bytes.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class SegmentInsightsResponse(
  segments: List<SegmentInsightsView>,
  unknownFields: ByteString,
) : Message<SegmentInsightsResponse, Nothing>(ADAPTER, unknownFields) {
  val segments: List<SegmentInsightsView> = immutableCopyOf("segments", segments)

  // No builder exists for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for SegmentInsightsResponse")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SegmentInsightsResponse) return false
    if (unknownFields != other.unknownFields) return false
    // List equality is element by element and depends on order, so the same views in a different
    // order make the responses unequal.
    if (segments != other.segments) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + segments.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so an empty response prints as SegmentInsightsResponse{}.
    if (segments.isNotEmpty()) result += "segments=$segments"
    return result.joinToString(prefix = "SegmentInsightsResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SegmentInsightsResponse> = object :
      ProtoAdapter<SegmentInsightsResponse>(
        FieldEncoding.LENGTH_DELIMITED, 
        SegmentInsightsResponse::class, 
        "type.googleapis.com/clientapi.stories.v1.SegmentInsightsResponse", 
        Syntax.PROTO_3, 
        null, 
        "clientapi/stories/v1/stories.proto"
      ) {
      override fun encodedSize(value: SegmentInsightsResponse): Int {
        var size = value.unknownFields.size
        // The repeated adapter sizes each element as its own tag-1 length-delimited record, and an
        // empty list adds nothing.
        size += SegmentInsightsView.ADAPTER.asRepeated().encodedSizeWithTag(1, value.segments)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SegmentInsightsResponse) {
        SegmentInsightsView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.segments)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SegmentInsightsResponse) {
        writer.writeBytes(value.unknownFields)
        // Unknown bytes are written first because the reverse writer builds from the end, so they
        // land after the segments, as in the forward encode.
        SegmentInsightsView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.segments)
      }

      override fun decode(reader: ProtoReader): SegmentInsightsResponse {
        val segments = mutableListOf<SegmentInsightsView>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record decodes one view and appends it, so the list keeps the order the
            // records have in the input.
            1 -> segments.add(SegmentInsightsView.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return SegmentInsightsResponse(
          segments = segments,
          unknownFields = unknownFields
        )
      }

      // redactElements runs SegmentInsightsView.ADAPTER's redact on each entry, so nested unknown
      // bytes are handled by that adapter.
      override fun redact(value: SegmentInsightsResponse): SegmentInsightsResponse = SegmentInsightsResponse(
        segments = value.segments.redactElements(SegmentInsightsView.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
