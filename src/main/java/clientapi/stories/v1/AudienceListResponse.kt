/*
 * Wraps one optional AudienceListView and handles its protobuf encoding, decoding, equality and
 * redaction through ADAPTER. The field stays null when tag 1 is absent, and every method treats
 * that null as an omitted field rather than an empty view.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * list is null when the response carries no view, and unknownFields keeps tags this schema does
 * not know.
 */
class AudienceListResponse(
  val list: AudienceListView?,
  unknownFields: ByteString,
) : Message<AudienceListResponse, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AudienceListResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (list != other.list) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null list adds 0 to the hash, matching the way equals treats two nulls as equal.
      result = result * 37 + (list?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null list is left out, so a response with no view prints as AudienceListResponse{}.
    if (list != null) result += """list=$list"""
    return result.joinToString(prefix = "AudienceListResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AudienceListResponse> = object : ProtoAdapter<AudienceListResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      AudienceListResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.AudienceListResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: AudienceListResponse): Int {
        var size = value.unknownFields.size
        // A present view costs its own encoded size plus a tag and length prefix, and a null one
        // adds nothing.
        if (value.list != null) size += AudienceListView.ADAPTER.encodedSizeWithTag(1, value.list)
        return size
      }

      override fun encode(writer: ProtoWriter, value: AudienceListResponse) {
        if (value.list != null) AudienceListView.ADAPTER.encodeWithTag(writer, 1, value.list)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: AudienceListResponse) {
        // Unknown fields go first here because the reverse writer prepends, leaving them last on
        // the wire as in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.list != null) AudienceListView.ADAPTER.encodeWithTag(writer, 1, value.list)
      }

      override fun decode(reader: ProtoReader): AudienceListResponse {
        var list: AudienceListView? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last decoded view replaces the earlier ones
            // instead of merging with them.
            1 -> list = AudienceListView.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AudienceListResponse(
          list = list,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps a present view but runs it through AudienceListView.ADAPTER.redact, and it
      // drops unknown fields.
      override fun redact(value: AudienceListResponse): AudienceListResponse = AudienceListResponse(
        list = value.list?.let(AudienceListView.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
