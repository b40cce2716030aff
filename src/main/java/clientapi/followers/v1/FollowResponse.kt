/*
 * Represents a protobuf message with no declared fields, together with the ProtoAdapter that reads
 * and writes it. Decoding files every incoming tag under unknownFields, and encoding writes those
 * bytes back as they were, so fields sent by a peer with a richer schema survive a decode and
 * re-encode.
 */
package clientapi.followers.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class FollowResponse(
  unknownFields: ByteString
) : Message<FollowResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * No builder exists for this type. The call throws AssertionError, so create instances with the
   * constructor or with ADAPTER.decode.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a compatibility build. See https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FollowResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Hashes only unknownFields, which is the single value equals compares, so the two stay
   * consistent.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "FollowResponse{}"

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FollowResponse> = object : ProtoAdapter<FollowResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      FollowResponse::class, 
      "type.googleapis.com/clientapi.followers.v1.FollowResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/followers/v1/followers.proto"
    ) {
      override fun encodedSize(`value`: FollowResponse): Int {
        // With no declared fields, the encoded size equals the byte length of the kept unknown
        // fields, and an empty message encodes to zero bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: FollowResponse) {
        writer.writeBytes(value.unknownFields)
      }

      @Suppress("DEPRECATION")
      override fun encode(writer: ReverseProtoWriter, `value`: FollowResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): FollowResponse {
        val unknownFields = reader.forEachTag { tag ->
          reader.readUnknownField(tag)
        }
        return FollowResponse(
          unknownFields = unknownFields
        )
      }

      // Redaction discards the unknown bytes.
      override fun redact(`value`: FollowResponse): FollowResponse = FollowResponse(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
