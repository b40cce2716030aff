/*
 * Defines a field-less protobuf message and its ProtoAdapter. The only state is unknownFields:
 * decode gathers every tag into it, both encode paths write it out verbatim, and redact replaces
 * it with empty bytes. The message's content on the wire is therefore whatever the sender included
 * beyond the schema.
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

class RemoveFollowerResponse(
  unknownFields: ByteString
) : Message<RemoveFollowerResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Builders are not supported here, and any call ends in AssertionError.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a compatibility build. See https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Two instances are equal exactly when their unknown bytes are equal, so an empty message equals
   * any other empty one.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RemoveFollowerResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "RemoveFollowerResponse{}"

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RemoveFollowerResponse> = object : ProtoAdapter<RemoveFollowerResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      RemoveFollowerResponse::class, 
      "type.googleapis.com/clientapi.followers.v1.RemoveFollowerResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/followers/v1/followers.proto"
    ) {
      override fun encodedSize(`value`: RemoveFollowerResponse): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: RemoveFollowerResponse) {
        writer.writeBytes(value.unknownFields)
      }

      @Suppress("DEPRECATION")
      override fun encode(writer: ReverseProtoWriter, `value`: RemoveFollowerResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): RemoveFollowerResponse {
        // No tag is recognized, so each one is read as an unknown field. Input with no bytes
        // yields a message with empty unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          reader.readUnknownField(tag)
        }
        return RemoveFollowerResponse(
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: RemoveFollowerResponse): RemoveFollowerResponse = RemoveFollowerResponse(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
