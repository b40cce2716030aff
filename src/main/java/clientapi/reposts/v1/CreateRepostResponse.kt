/*
 * Represents a repost-creation reply that declares no fields, so all it carries is whatever bytes
 * the decoder did not recognise. Its ADAPTER reads every tag as unknown and writes those bytes
 * back unchanged, so content from a newer schema survives a round trip. equals and hashCode depend
 * only on those bytes.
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

public class CreateRepostResponse(unknownFields: ByteString = ByteString.EMPTY) :
    Message<CreateRepostResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, and it is hidden from Kotlin, so instances come from the constructor or
   * ADAPTER.decode.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CreateRepostResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Constant text: the unknown bytes never appear, even when equals tells two instances apart.
   */
  public override fun toString(): String = "CreateRepostResponse{}"

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<CreateRepostResponse> = object :
        ProtoAdapter<CreateRepostResponse>(
      FieldEncoding.LENGTH_DELIMITED,
      CreateRepostResponse::class,
      "type.googleapis.com/clientapi.reposts.v1.CreateRepostResponse", Syntax.PROTO_3, null,
      "clientapi/reposts/v1/reposts.proto"
    ) {
      // The size is just the unknown bytes, so an instance built with the defaults encodes to zero
      // bytes.
      public override fun encodedSize(`value`: CreateRepostResponse): Int =
          value.unknownFields.size

      public override fun encode(writer: ProtoWriter, `value`: CreateRepostResponse): Unit {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: CreateRepostResponse): Unit {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): CreateRepostResponse {
        // Every tag, whatever its number, goes to readUnknownField, and forEachTag returns the
        // collected bytes.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return CreateRepostResponse(unknownFields)
      }

      // Drops the unknown bytes, giving a message equal to CreateRepostResponse().
      public override fun redact(`value`: CreateRepostResponse): CreateRepostResponse = CreateRepostResponse(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
