/*
 * Models the reply to a repost deletion, which declares no fields of its own and keeps only the
 * raw bytes of tags it does not know. Equality, hashing, size and both encoders all work only from
 * that byte string. Decoding pushes every tag through readUnknownField.
 */
package clientapi.reposts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class DeleteRepostResponse(unknownFields: ByteString = ByteString.EMPTY) :
    Message<DeleteRepostResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Throws AssertionError on any call, and the HIDDEN level removes it from Kotlin callers.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteRepostResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, and it stays consistent with equals because both look only at the unknown bytes.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  public override fun toString(): String = "DeleteRepostResponse{}"

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<DeleteRepostResponse> = object :
        ProtoAdapter<DeleteRepostResponse>(
      FieldEncoding.LENGTH_DELIMITED,
      DeleteRepostResponse::class,
      "type.googleapis.com/clientapi.reposts.v1.DeleteRepostResponse", Syntax.PROTO_3, null,
      "clientapi/reposts/v1/reposts.proto"
    ) {
      public override fun encodedSize(`value`: DeleteRepostResponse): Int = value.unknownFields.size

      public override fun encode(writer: ProtoWriter, `value`: DeleteRepostResponse): Unit {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: DeleteRepostResponse): Unit {
        // With a single block of bytes there is nothing to reorder, so the reverse writer gets the
        // same call as the forward one.
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): DeleteRepostResponse {
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return DeleteRepostResponse(unknownFields)
      }

      // Nothing survives redaction, since the unknown bytes are the only content.
      public override fun redact(`value`: DeleteRepostResponse): DeleteRepostResponse = DeleteRepostResponse(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
