/*
 * Represents a reply that declares no fields and keeps only the raw bytes of unrecognised fields
 * found while reading. Its companion ADAPTER reads every tag as unknown. It writes those bytes
 * back unchanged through either the forward or the reverse writer, reports their length as the
 * encoded size, and redacts by replacing them with ByteString.EMPTY. equals and hashCode depend
 * only on those bytes, and toString never shows them.
 */
package clientapi.collections.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

public class RemoveFromCollectionResponse(
  unknownFields: ByteString,
) : Message<RemoveFromCollectionResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Because the declared result is Nothing, calling this always throws AssertionError; build
   * instances through the constructor instead.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  override public fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RemoveFromCollectionResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override public fun hashCode(): Int = unknownFields.hashCode()

  override public fun toString(): String = "RemoveFromCollectionResponse{}"

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<RemoveFromCollectionResponse> = object :
        ProtoAdapter<RemoveFromCollectionResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      RemoveFromCollectionResponse::class, 
      "type.googleapis.com/clientapi.collections.v1.RemoveFromCollectionResponse", 
      PROTO_3, 
      null, 
      "clientapi/collections/v1/collections.proto"
    ) {
      override fun encodedSize(`value`: RemoveFromCollectionResponse): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: RemoveFromCollectionResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: RemoveFromCollectionResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): RemoveFromCollectionResponse {
        // No tag is known here, so every field in the input goes to readUnknownField, and the
        // collected bytes become the message's only content.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return RemoveFromCollectionResponse(
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: RemoveFromCollectionResponse): RemoveFromCollectionResponse = RemoveFromCollectionResponse(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
