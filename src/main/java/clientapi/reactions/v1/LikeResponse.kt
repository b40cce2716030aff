/*
 * Represents a reaction response with no declared fields, so its ADAPTER treats every incoming
 * field as unknown and stores it raw in unknownFields. Size, both encode overloads and decode all
 * reduce to that byte string, which lets any extra fields pass through a decode and re-encode
 * unchanged.
 */
package clientapi.reactions.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class LikeResponse(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LikeResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Always throws, so build instances with the constructor or ADAPTER.decode.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported on Android")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LikeResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Only unknownFields decides equality and hash, so any two responses without extra bytes compare
   * equal and hash alike.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The text is constant, so unknown field bytes never show up in it.
   */
  public override fun toString(): String = "LikeResponse{}"

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<LikeResponse> = object : ProtoAdapter<LikeResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      LikeResponse::class, 
      "type.googleapis.com/clientapi.reactions.v1.LikeResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reactions/v1/reactions.proto"
    ) {
      public override fun encodedSize(`value`: LikeResponse): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: LikeResponse) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: LikeResponse) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): LikeResponse {
        // Every tag falls to the else branch, so the whole body ends up in unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return LikeResponse(
          unknownFields = unknownFields
        )
      }

      // Redacting yields an empty response, because unknown fields are its only content.
      public override fun redact(`value`: LikeResponse): LikeResponse = LikeResponse(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
