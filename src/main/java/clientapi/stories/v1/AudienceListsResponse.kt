/*
 * Holds a proto3 message with one repeated list of audience list views and converts it to and from
 * the protobuf wire format through the companion ADAPTER. Size computation, encoding and decoding
 * all run through ADAPTER. It writes each list element as field 1 and passes any tags it does not
 * recognise through as unknownFields, so a round trip keeps fields it cannot read. Instances are
 * immutable and offer no builder.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class AudienceListsResponse(
  lists: List<AudienceListView>,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AudienceListsResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Copied into an immutable list at construction, so later changes to the caller's list do not
   * reach this message.
   */
  val lists: List<AudienceListView> = immutableCopyOf("lists", lists)

  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax!")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AudienceListsResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (lists != other.lists) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class field, where 0 means not yet computed; a hash that
    // happens to come out as 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + lists.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so an empty response prints as AudienceListsResponse{}.
    if (lists.isNotEmpty()) result += """lists=$lists"""
    return result.joinToString(prefix = "AudienceListsResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AudienceListsResponse> = object : ProtoAdapter<AudienceListsResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      AudienceListsResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.AudienceListsResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(`value`: AudienceListsResponse): Int {
        var size = value.unknownFields.size
        size += AudienceListView.ADAPTER.asRepeated().encodedSizeWithTag(1, value.lists)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AudienceListsResponse) {
        AudienceListView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.lists)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields are written here in the
      // opposite order to the forward encode to produce the same bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: AudienceListsResponse) {
        writer.writeBytes(value.unknownFields)
        AudienceListView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.lists)
      }

      override fun decode(reader: ProtoReader): AudienceListsResponse {
        val lists = mutableListOf<AudienceListView>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each occurrence of tag 1 appends one element, so entries spread across the stream
            // are collected in arrival order.
            1 -> lists.add(AudienceListView.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return AudienceListsResponse(
          lists = lists,
          unknownFields = unknownFields
        )
      }

      // Each element is redacted by its own adapter, and unknown fields are dropped since nothing
      // is known about their content.
      override fun redact(`value`: AudienceListsResponse): AudienceListsResponse = AudienceListsResponse(
        lists = value.lists.redactElements(AudienceListView.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
