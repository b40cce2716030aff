/*
 * Holds the new name of an audience list as an immutable proto3 message, together with its Wire
 * adapter. The adapter writes field 1 only when the name is non-empty. It keeps any fields it does
 * not recognize when decoding and writes them back next to the name, so a round trip preserves
 * them. Equality and the cached hash cover both the name and those unknown bytes.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * The new name of an audience list (PATCH /api/v1/stories/audience-lists/{id}).
 */
public class RenameAudienceListRequest(
  public val name: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RenameAudienceListRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * The message has no builder, so any call to this fails with an AssertionError instead of
   * returning a copy to mutate.
   */
  override fun newBuilder(): Nothing = throw AssertionError("type RenameAudienceListRequest has no mutable state")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RenameAudienceListRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    return true
  }

  /**
   * A cached hash of 0 means it has not been computed yet. A message whose real hash works out to
   * 0 is therefore recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + name.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """name=${sanitize(name)}"""
    return result.joinToString(prefix = "RenameAudienceListRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RenameAudienceListRequest> = object :
        ProtoAdapter<RenameAudienceListRequest>(
      FieldEncoding.LENGTH_DELIMITED,
      RenameAudienceListRequest::class,
      "type.googleapis.com/clientapi.stories.v1.RenameAudienceListRequest",
      Syntax.PROTO_3,
      null,
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: RenameAudienceListRequest): Int {
        var size = value.unknownFields.size
        // An empty name is the proto3 default and takes no bytes, so a request with name ""
        // encodes to just its unknown fields.
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RenameAudienceListRequest) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end. Writing the unknown fields first places
      // them after the name in the output, as the forward encode does.
      override fun encode(writer: ReverseProtoWriter, value: RenameAudienceListRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      // A missing field 1 leaves the name as "". Any other tag is read into unknownFields instead
      // of failing.
      override fun decode(reader: ProtoReader): RenameAudienceListRequest {
        var name: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> name = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RenameAudienceListRequest(
          name = name,
          unknownFields = unknownFields
        )
      }

      // The redacted copy keeps the name but drops the unknown fields.
      override fun redact(value: RenameAudienceListRequest): RenameAudienceListRequest =
          RenameAudienceListRequest(
        name = value.name,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
