/*
 * Models a response that holds a list of RetentionView points, together with the Wire adapter that
 * reads and writes it in proto3 form. Points are stored as an immutable copy and encoded as
 * repeated tag-1 nested messages through RetentionView.ADAPTER. Unrecognised tags are kept as
 * unknownFields and written back after the points.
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
 * Neither parameter has a default, so decode and redact both pass the points list and
 * unknownFields explicitly.
 */
public class RetentionResponse(
    points: List<RetentionView>,
    unknownFields: ByteString,
) : Message<RetentionResponse, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
      tag = 1,
      adapter = "clientapi.stories.v1.RetentionView#ADAPTER",
      label = WireField.Label.REPEATED,
  )
  /**
   * immutableCopyOf takes a copy, so the response does not change if the list passed in is
   * modified later.
   */
  val points: List<RetentionView> = immutableCopyOf("points", points)

  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RetentionResponse) return false
    if (unknownFields != other.unknownFields) return false
    // Points are compared in order after unknownFields, so a response whose only difference is
    // preserved unknown bytes is unequal.
    return points == other.points
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, with 0 meaning not computed, and it depends only on
    // unknownFields and points.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + points.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // With no points the output is RetentionResponse{}.
    if (points.isNotEmpty()) result += "points=$points"
    return result.joinToString(prefix = "RetentionResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RetentionResponse> = object : ProtoAdapter<RetentionResponse>(
        FieldEncoding.LENGTH_DELIMITED,
        RetentionResponse::class,
        "type.googleapis.com/clientapi.stories.v1.RetentionResponse",
        Syntax.PROTO_3,
        null,
        "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: RetentionResponse): Int {
        var size = value.unknownFields.size
        // This adds one key, one length prefix and the encoded body for every point. Zero points
        // contribute 0 bytes, so an empty response with no unknown bytes has size 0.
        size += RetentionView.ADAPTER.asRepeated().encodedSizeWithTag(1, value.points)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RetentionResponse) {
        RetentionView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.points)
        writer.writeBytes(value.unknownFields)
      }

      // unknownFields come first in code because the writer prepends, so in the bytes they end up
      // after the points.
      override fun encode(writer: ReverseProtoWriter, value: RetentionResponse) {
        writer.writeBytes(value.unknownFields)
        RetentionView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.points)
      }

      override fun decode(reader: ProtoReader): RetentionResponse {
        val points = mutableListOf<RetentionView>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Points arrive one per tag-1 record and are appended in the order read.
            1 -> points.add(RetentionView.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return RetentionResponse(
            points = points,
            unknownFields = unknownFields
        )
      }

      // Each point is redacted by RetentionView.ADAPTER, and unknown bytes are discarded.
      override fun redact(value: RetentionResponse): RetentionResponse = RetentionResponse(
        points = value.points.redactElements(RetentionView.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixes the Java serialization version of RetentionResponse.
     */
    private const val serialVersionUID: Long = 0L
  }
}
