/*
 * Carries an event ID, a reason string, a retry flag and a RejectionReason code under tags 1 to 4,
 * with protobuf conversion through ADAPTER. When sizing and writing, the adapter leaves out any
 * field that holds its default (empty string, false, REJECTION_REASON_UNSPECIFIED). Decode starts
 * from those same defaults, so an omitted field and a default value read back alike. A code number
 * that the RejectionReason adapter cannot map is kept in unknownFields rather than lost, and
 * encode writes those bytes back out after the known fields.
 */
package clientapi.events.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class RejectedEvent(
  event_id: String,
  reason: String,
  retryable: Boolean,
  reason_code: RejectionReason,
  unknownFields: ByteString,
) : Message<RejectedEvent, Nothing>(ADAPTER, unknownFields) {
  public val event_id: String = event_id

  public val reason: String = reason

  public val retryable: Boolean = retryable

  /**
   * Never null. REJECTION_REASON_UNSPECIFIED is the value used when the code was absent or could
   * not be mapped.
   */
  public val reason_code: RejectionReason = reason_code

  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax.")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RejectedEvent) return false
    if (unknownFields != other.unknownFields) return false
    if (event_id != other.event_id) return false
    if (reason != other.reason) return false
    if (retryable != other.retryable) return false
    if (reason_code != other.reason_code) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + event_id.hashCode()
      result = result * 37 + reason.hashCode()
      result = result * 37 + retryable.hashCode()
      result = result * 37 + reason_code.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Every field is printed, even at its default, and both strings pass through sanitize first.
    result += """event_id=${sanitize(event_id)}"""
    result += """reason=${sanitize(reason)}"""
    result += """retryable=$retryable"""
    result += """reason_code=$reason_code"""
    return result.joinToString(prefix = "RejectedEvent{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RejectedEvent> = object : ProtoAdapter<RejectedEvent>(
      FieldEncoding.LENGTH_DELIMITED, 
      RejectedEvent::class, 
      "type.googleapis.com/clientapi.events.v1.RejectedEvent", 
      PROTO_3, 
      null, 
      "clientapi/events/v1/events.proto"
    ) {
      public override fun encodedSize(value: RejectedEvent): Int {
        var size = value.unknownFields.size
        // For example, event_id "e1" adds one tag byte, one length byte and two data bytes, 4 in
        // all, and retryable true adds 2 more.
        if (value.event_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.event_id)
        if (value.reason != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.reason)
        if (value.retryable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.retryable)
        if (value.reason_code != RejectionReason.REJECTION_REASON_UNSPECIFIED) size +=
            RejectionReason.ADAPTER.encodedSizeWithTag(4, value.reason_code)
        return size
      }

      // When this message is nested, the forward writer uses encodedSize as its length prefix, so
      // these default checks must stay in step with the ones in encodedSize.
      public override fun encode(writer: ProtoWriter, value: RejectedEvent) {
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
        if (value.reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reason)
        if (value.retryable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.retryable)
        if (value.reason_code != RejectionReason.REJECTION_REASON_UNSPECIFIED)
            RejectionReason.ADAPTER.encodeWithTag(writer, 4, value.reason_code)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so writing tag 4 down to tag 1 after the unknown bytes gives
      // the same layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: RejectedEvent) {
        writer.writeBytes(value.unknownFields)
        if (value.reason_code != RejectionReason.REJECTION_REASON_UNSPECIFIED)
            RejectionReason.ADAPTER.encodeWithTag(writer, 4, value.reason_code)
        if (value.retryable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.retryable)
        if (value.reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reason)
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
      }

      public override fun decode(reader: ProtoReader): RejectedEvent {
        var event_id = ""
        var reason = ""
        var retryable = false
        var reason_code = RejectionReason.REJECTION_REASON_UNSPECIFIED
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> event_id = ProtoAdapter.STRING.decode(reader)
            2 -> reason = ProtoAdapter.STRING.decode(reader)
            3 -> retryable = ProtoAdapter.BOOL.decode(reader)
            // A number outside RejectionReason's constants throws. The catch keeps the raw number
            // as a varint unknown field under tag 4. In that case reason_code keeps whatever it
            // held before, which is the default unless an earlier tag 4 was read.
            4 -> try {
              reason_code = RejectionReason.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return RejectedEvent(
          event_id = event_id,
          reason = reason,
          retryable = retryable,
          reason_code = reason_code,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped, and the ID, reason text, retry flag and code pass
      // through unchanged. As a result, an unmapped code number held in those bytes is lost.
      public override fun redact(value: RejectedEvent): RejectedEvent = RejectedEvent(
        event_id = value.event_id,
        reason = value.reason,
        retryable = value.retryable,
        reason_code = value.reason_code,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
