/*
 * Holds a batch of ContentEvent records and converts it to and from the protobuf wire format. The
 * only field is the repeated events list under tag 1, and any fields the decoder does not
 * recognise are kept as raw unknown bytes. ADAPTER sizes, writes, reads and redacts instances,
 * while equals, hashCode and toString all work from the list and the unknown bytes.
 */
package clientapi.events.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

public class IngestBatchRequest(
  events: List<ContentEvent> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<IngestBatchRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * Goes through immutableCopyOf, so the list can't be changed through this object. The default
   * empty list writes no bytes for tag 1.
   */
  public val events: List<ContentEvent> = immutableCopyOf("events", events)

  /**
   * Always throws, so instances come only from the constructor or from ADAPTER.decode.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax.")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IngestBatchRequest) return false
    // Unknown bytes count toward equality, so two requests with the same events but different
    // unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (events != other.events) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    // Zero marks the cached hash as not yet computed, so a message whose real hash is zero
    // recomputes it on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + events.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out entirely, which prints as IngestBatchRequest{}.
    if (events.isNotEmpty()) result += """events=$events"""
    return result.joinToString(prefix = "IngestBatchRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<IngestBatchRequest> = object :
        ProtoAdapter<IngestBatchRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      IngestBatchRequest::class, 
      "type.googleapis.com/clientapi.events.v1.IngestBatchRequest", 
      PROTO_3, 
      null, 
      "clientapi/events/v1/events.proto"
    ) {
      public override fun encodedSize(value: IngestBatchRequest): Int {
        var size = value.unknownFields.size
        size += ContentEvent.ADAPTER.asRepeated().encodedSizeWithTag(1, value.events)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: IngestBatchRequest) {
        ContentEvent.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so writing the unknown bytes first puts them after field 1,
      // the same layout the forward encode gives.
      public override fun encode(writer: ReverseProtoWriter, value: IngestBatchRequest) {
        writer.writeBytes(value.unknownFields)
        ContentEvent.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
      }

      public override fun decode(reader: ProtoReader): IngestBatchRequest {
        val events = mutableListOf<ContentEvent>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record holds one event, and repeated records are appended in wire order.
            // Every other tag is kept as raw bytes, which forEachTag returns as unknownFields.
            1 -> events.add(ContentEvent.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return IngestBatchRequest(
          events = events,
          unknownFields = unknownFields
        )
      }

      // Drops the unknown bytes and redacts each event using ContentEvent's own adapter.
      public override fun redact(value: IngestBatchRequest): IngestBatchRequest = IngestBatchRequest(
        events = value.events.redactElements(ContentEvent.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
