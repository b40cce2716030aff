/*
 * Carries a list of accepted ID strings (tag 1), a list of RejectedEvent records (tag 2) and a
 * millisecond timestamp (tag 3), with protobuf conversion through ADAPTER. Encoding writes the
 * fields in tag order and then any unrecognised bytes. Decoding rebuilds both lists in wire order
 * and keeps unknown tags as raw bytes. The constructor has no defaults, so every argument,
 * unknownFields included, must be passed.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class IngestBatchResponse(
  accepted: List<String>,
  rejected: List<RejectedEvent>,
  server_time_ms: Long,
  unknownFields: ByteString,
) : Message<IngestBatchResponse, Nothing>(ADAPTER, unknownFields) {
  public val accepted: List<String> = immutableCopyOf("accepted", accepted)

  public val rejected: List<RejectedEvent> = immutableCopyOf("rejected", rejected)

  /**
   * Zero doubles as "not set": encode skips it and decode starts from 0L, so a sent 0 and a
   * missing field read back the same.
   */
  public val server_time_ms: Long = server_time_ms

  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax.")

  /**
   * Unknown bytes are compared first, then each field, and all of them must match.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IngestBatchResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (accepted != other.accepted) return false
    if (rejected != other.rejected) return false
    if (server_time_ms != other.server_time_ms) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + accepted.hashCode()
      result = result * 37 + rejected.hashCode()
      result = result * 37 + server_time_ms.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Each list appears only when it is non-empty, but server_time_ms is always printed, even at
    // 0.
    if (accepted.isNotEmpty()) result += """accepted=${sanitize(accepted)}"""
    if (rejected.isNotEmpty()) result += """rejected=$rejected"""
    result += """server_time_ms=$server_time_ms"""
    return result.joinToString(prefix = "IngestBatchResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<IngestBatchResponse> = object : ProtoAdapter<IngestBatchResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      IngestBatchResponse::class, 
      "type.googleapis.com/clientapi.events.v1.IngestBatchResponse", 
      PROTO_3, 
      null, 
      "clientapi/events/v1/events.proto"
    ) {
      public override fun encodedSize(value: IngestBatchResponse): Int {
        var size = value.unknownFields.size
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.accepted)
        size += RejectedEvent.ADAPTER.asRepeated().encodedSizeWithTag(2, value.rejected)
        // An int64 under tag 3 costs one tag byte plus a varint. A value of 1 takes 2 bytes in
        // all, while any negative value needs the full 10-byte varint, 11 bytes in all.
        if (value.server_time_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.server_time_ms)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: IngestBatchResponse) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.accepted)
        RejectedEvent.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.rejected)
        if (value.server_time_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.server_time_ms)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so fields go in from the highest tag down. The finished bytes
      // then read tags 1, 2, 3 and then the unknown bytes, matching the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: IngestBatchResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.server_time_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.server_time_ms)
        RejectedEvent.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.rejected)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.accepted)
      }

      public override fun decode(reader: ProtoReader): IngestBatchResponse {
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<RejectedEvent>()
        var server_time_ms = 0L
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> accepted.add(ProtoAdapter.STRING.decode(reader))
            2 -> rejected.add(RejectedEvent.ADAPTER.decode(reader))
            // If tag 3 appears more than once, the last value read wins.
            3 -> server_time_ms = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return IngestBatchResponse(
          accepted = accepted,
          rejected = rejected,
          server_time_ms = server_time_ms,
          unknownFields = unknownFields
        )
      }

      // Keeps the accepted IDs and the time unchanged, redacts each rejected entry through
      // RejectedEvent.ADAPTER, and drops the unknown bytes.
      public override fun redact(value: IngestBatchResponse): IngestBatchResponse = IngestBatchResponse(
        accepted = value.accepted,
        rejected = value.rejected.redactElements(RejectedEvent.ADAPTER),
        server_time_ms = value.server_time_ms,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
