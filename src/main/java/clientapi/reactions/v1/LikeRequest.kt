/*
 * Holds a reaction request with a reaction string, a request id and an optional page position, and
 * converts it to and from protobuf bytes through the companion ADAPTER. Encoding runs through
 * encodedSize and either encode overload, and decoding runs through decode. Both keep any field
 * numbered other than 1 to 3 in unknownFields, so it survives a round trip. Instances are
 * immutable, and hashCode caches its result in the inherited hashCode field.
 */
package clientapi.reactions.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class LikeRequest(
  public val reaction: String = "",
  public val request_id: String = "",
  public val page_position: Int? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LikeRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * Always throws, so instances come only from the constructor or ADAPTER.decode.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported on Android")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LikeRequest) return false
    // Unknown fields take part in equality, so two requests with the same three values but
    // different extra bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (reaction != other.reaction) return false
    if (request_id != other.request_id) return false
    if (page_position != other.page_position) return false
    return true
  }

  public override fun hashCode(): Int {
    // A stored 0 means not yet computed, and a hash that really works out to 0 is recomputed on
    // each call. With u, r, q and p as the hashes of unknownFields, reaction, request_id and
    // page_position, the result is ((u*37 + r)*37 + q)*37 + p, where p is 0 when page_position is
    // null.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + reaction.hashCode()
      result = result * 37 + request_id.hashCode()
      result = result * 37 + (page_position?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """reaction=${sanitize(reaction)}"""
    result += """request_id=${sanitize(request_id)}"""
    // page_position is left out when null, while both strings are printed even when empty.
    page_position?.let { result += """page_position=$it""" }
    return result.joinToString(prefix = "LikeRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<LikeRequest> = object : ProtoAdapter<LikeRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      LikeRequest::class, 
      "type.googleapis.com/clientapi.reactions.v1.LikeRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reactions/v1/reactions.proto"
    ) {
      public override fun encodedSize(`value`: LikeRequest): Int {
        var size = value.unknownFields.size
        // Empty strings are the proto3 default and are neither counted nor written, matching
        // encode. For reaction "like" this adds 6 bytes: one key byte, one length byte and four
        // data bytes.
        if (value.reaction != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.reaction)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.request_id)
        // There is no null check here because the adapter counts nothing for null. A non-null 0 is
        // still counted and written, so 0 and absent stay distinct. For page_position 5 this adds
        // 2 bytes (key and a one-byte varint), and a negative value takes a 10-byte varint.
        size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.page_position)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: LikeRequest) {
        if (value.reaction != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.reaction)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.request_id)
        ProtoAdapter.INT32.encodeWithTag(writer, 3, value.page_position)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: LikeRequest) {
        // The reverse writer fills its buffer from the back, so the steps run opposite to
        // encode(ProtoWriter) to give the same bytes: fields in ascending tag order, then unknown
        // fields.
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.INT32.encodeWithTag(writer, 3, value.page_position)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.request_id)
        if (value.reaction != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.reaction)
      }

      public override fun decode(reader: ProtoReader): LikeRequest {
        var reaction: String = ""
        var request_id: String = ""
        var page_position: Int? = null
        // forEachTag visits every field and returns the bytes that readUnknownField set aside. If
        // tag 1, 2 or 3 appears twice, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> reaction = ProtoAdapter.STRING.decode(reader)
            2 -> request_id = ProtoAdapter.STRING.decode(reader)
            3 -> page_position = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LikeRequest(
          reaction = reaction,
          request_id = request_id,
          page_position = page_position,
          unknownFields = unknownFields
        )
      }

      // Keeps all three values and drops only the unknown fields.
      public override fun redact(`value`: LikeRequest): LikeRequest = LikeRequest(
        reaction = value.reaction,
        request_id = value.request_id,
        page_position = value.page_position,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
