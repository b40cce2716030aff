/*
 * Defines a proto3 response message with no declared fields, plus its Wire adapter. Its only
 * content is the bytes of unknown fields met while decoding, and the adapter writes these back
 * unchanged. Equality, hashing and encoded size therefore depend only on those bytes.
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

class UnlikeResponse(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UnlikeResponse, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UnlikeResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * No cached hash is used here; with no fields to combine, the unknown bytes alone decide the
   * hash.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Unknown fields are not printed, so two unequal instances can show the same text.
   */
  override fun toString(): String = "UnlikeResponse{}"

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UnlikeResponse> = object : ProtoAdapter<UnlikeResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      UnlikeResponse::class, 
      "type.googleapis.com/clientapi.reactions.v1.UnlikeResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reactions/v1/reactions.proto"
    ) {
      override fun encodedSize(value: UnlikeResponse): Int {
        return value.unknownFields.size
      }

      override fun encode(writer: ProtoWriter, value: UnlikeResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: UnlikeResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): UnlikeResponse {
        // Every tag is unknown to this message, so each one goes to readUnknownField and is
        // collected into the returned bytes.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return UnlikeResponse(
          unknownFields = unknownFields
        )
      }

      // Since the unknown bytes are the only content, redaction always gives an instance equal to
      // a default one.
      override fun redact(value: UnlikeResponse): UnlikeResponse = UnlikeResponse(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
