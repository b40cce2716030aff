/*
 * Carries a list of TopViewerView entries as an immutable proto3 message, with viewers as its only
 * declared field under repeated tag 1. The companion ADAPTER writes each entry as its own tag-1
 * nested message, with the element bytes produced by TopViewerView.ADAPTER. decode appends the
 * entries in wire order, so list order survives a round trip. equals, hashCode and toString cover
 * viewers together with the unrecognised bytes kept in unknownFields.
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
import com.squareup.wire.`internal`.redactElements
import okio.ByteString

public class TopViewersResponse(
  viewers: List<TopViewerView>,
  unknownFields: ByteString,
) : Message<TopViewersResponse, Nothing>(ADAPTER, unknownFields) {
  public val viewers: List<TopViewerView> = immutableCopyOf("viewers", viewers)

  override fun newBuilder(): Nothing = throw
      AssertionError("TopViewersResponse is immutable, use copy to change fields")

  /**
   * The lists compare element by element, so the same viewers in a different order make two
   * responses unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TopViewersResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (viewers != other.viewers) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + viewers.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * An empty list prints as TopViewersResponse{} with no field shown.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (viewers.isNotEmpty()) result += """viewers=$viewers"""
    return result.joinToString(prefix = "TopViewersResponse{", separator = ", ", postfix = "}")
  }

  public fun copy(viewers: List<TopViewerView> = this.viewers, unknownFields: ByteString =
      this.unknownFields): TopViewersResponse = TopViewersResponse(viewers, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TopViewersResponse> = object :
        ProtoAdapter<TopViewersResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      TopViewersResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.TopViewersResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // An empty list adds nothing, so an empty response with no unknown bytes has a size of zero.
      override fun encodedSize(`value`: TopViewersResponse): Int {
        var size = value.unknownFields.size
        size += TopViewerView.ADAPTER.asRepeated().encodedSizeWithTag(1, value.viewers)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TopViewersResponse) {
        TopViewerView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.viewers)
        writer.writeBytes(value.unknownFields)
      }

      // unknownFields is written first so that, once the reverse writer finishes, those bytes
      // follow the viewer entries, just as they do in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: TopViewersResponse) {
        writer.writeBytes(value.unknownFields)
        TopViewerView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.viewers)
      }

      // Each tag-1 occurrence is decoded in full by TopViewerView.ADAPTER and appended before the
      // next tag is read. When no tag-1 occurrence appears, the result is an empty list.
      override fun decode(reader: ProtoReader): TopViewersResponse {
        val viewers: MutableList<TopViewerView> = mutableListOf()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> viewers.add(TopViewerView.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return TopViewersResponse(
          viewers = viewers,
          unknownFields = unknownFields
        )
      }

      // redactElements applies TopViewerView.ADAPTER.redact to each entry, so each nested user is
      // redacted too, and the response's own unknownFields is dropped.
      override fun redact(`value`: TopViewersResponse): TopViewersResponse = value.copy(
        viewers = value.viewers.redactElements(TopViewerView.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed version id for Java serialization of this message type.
    private const val serialVersionUID: Long = 0L
  }
}
