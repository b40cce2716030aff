/*
 * Provides an empty protobuf message type and the ProtoAdapter used to serialize it. With no
 * declared fields, the adapter's size, encode and decode all reduce to handling the unknownFields
 * bytes, which are kept so that re-encoding reproduces what was received.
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

class UnfollowResponse(
  unknownFields: ByteString
) : Message<UnfollowResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Throws AssertionError on every call, because this message has no builder.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a compatibility build. See https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UnfollowResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Prints no content, and unknownFields are not shown.
   */
  override fun toString(): String = "UnfollowResponse{}"

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<UnfollowResponse> = object : ProtoAdapter<UnfollowResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      UnfollowResponse::class, 
      "type.googleapis.com/clientapi.followers.v1.UnfollowResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/followers/v1/followers.proto"
    ) {
      // The size comes solely from unknownFields. For example, 5 retained bytes give a size of 5,
      // and a decoded empty input gives 0.
      override fun encodedSize(`value`: UnfollowResponse): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UnfollowResponse) {
        writer.writeBytes(value.unknownFields)
      }

      // Both writers emit the same single block, so the writing direction makes no difference
      // here.
      @Suppress("DEPRECATION")
      override fun encode(writer: ReverseProtoWriter, `value`: UnfollowResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): UnfollowResponse {
        val unknownFields = reader.forEachTag { tag ->
          reader.readUnknownField(tag)
        }
        return UnfollowResponse(
          unknownFields = unknownFields
        )
      }

      // Redacted copies lose all unknown bytes.
      override fun redact(`value`: UnfollowResponse): UnfollowResponse = UnfollowResponse(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
