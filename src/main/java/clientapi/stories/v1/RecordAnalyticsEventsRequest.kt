/*
 * Models a request that carries a list of client analytics events as a proto3 message, and
 * supplies the Wire adapter that turns it into protobuf bytes and back. Construction copies the
 * events into an immutable list. The companion ADAPTER sizes, encodes, decodes and redacts
 * instances, and hands each element to ClientAnalyticsEvent.ADAPTER under field tag 1. Tags the
 * decoder does not recognise are kept as unknownFields and written back after the events, so bytes
 * from fields it does not know survive a decode–encode round trip.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * Neither parameter has a default, so every caller, decode and redact included, passes both
 * explicitly.
 */
public class RecordAnalyticsEventsRequest(
  events: List<ClientAnalyticsEvent>,
  unknownFields: ByteString,
) : Message<RecordAnalyticsEventsRequest, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "clientapi.stories.v1.ClientAnalyticsEvent#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  /**
   * immutableCopyOf copies the argument, so later changes to the caller's list do not reach this
   * message.
   */
  public val events: List<ClientAnalyticsEvent> = immutableCopyOf("events", events)

  /**
   * This type has no builder, and calling this throws AssertionError, so new instances come only
   * from the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RecordAnalyticsEventsRequest) return false
    // unknownFields take part in equality, so two requests with the same events but different
    // preserved unknown bytes are unequal.
    if (unknownFields != other.unknownFields) return false
    if (events != other.events) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the base class, where 0 means not yet computed, so a hash that
    // really is 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + events.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list prints as RecordAnalyticsEventsRequest{}.
    if (events.isNotEmpty()) result += "events=$events"
    return result.joinToString(prefix = "RecordAnalyticsEventsRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RecordAnalyticsEventsRequest> = object :
        ProtoAdapter<RecordAnalyticsEventsRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      RecordAnalyticsEventsRequest::class, 
      "type.googleapis.com/clientapi.stories.v1.RecordAnalyticsEventsRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: RecordAnalyticsEventsRequest): Int {
        var size = value.unknownFields.size
        // Each event is written as its own tag-1 length-delimited record, so the total is the sum
        // of every element's key, length prefix and body, and an empty list adds 0.
        size += ClientAnalyticsEvent.ADAPTER.asRepeated().encodedSizeWithTag(1, value.events)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RecordAnalyticsEventsRequest) {
        ClientAnalyticsEvent.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so unknownFields are written first here
      // to land after the events in the output, matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: RecordAnalyticsEventsRequest) {
        writer.writeBytes(value.unknownFields)
        ClientAnalyticsEvent.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
      }

      override fun decode(reader: ProtoReader): RecordAnalyticsEventsRequest {
        val events = mutableListOf<ClientAnalyticsEvent>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 occurrence appends one event, which keeps the wire order.
            1 -> events.add(ClientAnalyticsEvent.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return RecordAnalyticsEventsRequest(
          events = events,
          unknownFields = unknownFields
        )
      }

      // Redaction applies the element adapter's redact to each event and drops unknownFields.
      override fun redact(value: RecordAnalyticsEventsRequest): RecordAnalyticsEventsRequest = RecordAnalyticsEventsRequest(
        events = value.events.redactElements(ClientAnalyticsEvent.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
