/*
 * Defines an empty proto3 message with no declared fields that holds only the bytes of fields it
 * did not recognise on reading. The companion ADAPTER does all the wire work. decode sends every
 * tag to readUnknownField, encode and encodedSize emit or count just those bytes, and redact
 * returns a copy without them. Equality and hashing look only at those stored bytes, so two
 * instances read from different payloads compare unequal even though neither has known content.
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

public class AddToCollectionResponse(
  unknownFields: ByteString,
) : Message<AddToCollectionResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * The return type is Nothing, so any call ends in an AssertionError; instances come only from
   * the constructor or the adapter.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  override public fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AddToCollectionResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override public fun hashCode(): Int = unknownFields.hashCode()

  override public fun toString(): String = "AddToCollectionResponse{}"

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<AddToCollectionResponse> = object :
        ProtoAdapter<AddToCollectionResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      AddToCollectionResponse::class, 
      "type.googleapis.com/clientapi.collections.v1.AddToCollectionResponse", 
      PROTO_3, 
      null, 
      "clientapi/collections/v1/collections.proto"
    ) {
      override fun encodedSize(`value`: AddToCollectionResponse): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AddToCollectionResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: AddToCollectionResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): AddToCollectionResponse {
        // With no known tags, each field in the input is stored as unknown bytes, and encode
        // writes them back unchanged.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return AddToCollectionResponse(
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: AddToCollectionResponse): AddToCollectionResponse = AddToCollectionResponse(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
