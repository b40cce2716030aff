/*
 * Holds an immutable request carrying a list of member id strings and converts it to and from
 * protobuf through ADAPTER. The list is encoded as one tag-1 record per element, in list order.
 * Decode appends each tag-1 record it meets, so order and duplicates are kept across a round trip.
 * Both constructor arguments have defaults, so SetAudienceListMembersRequest() yields an empty
 * request that encodes to zero bytes.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class SetAudienceListMembersRequest(
  member_ids: List<String> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetAudienceListMembersRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * Kept as an immutable copy made by immutableCopyOf, so later changes to the passed list, such
   * as the decoder's mutable list, do not show through.
   */
  public val member_ids: List<String> = immutableCopyOf("member_ids", member_ids)

  override fun newBuilder(): Nothing = throw AssertionError("type SetAudienceListMembersRequest has no mutable state")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetAudienceListMembersRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (member_ids != other.member_ids) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + member_ids.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out of the text entirely; entries are passed through sanitize.
    if (member_ids.isNotEmpty()) result += """member_ids=${sanitize(member_ids)}"""
    return result.joinToString(prefix = "SetAudienceListMembersRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetAudienceListMembersRequest> = object :
        ProtoAdapter<SetAudienceListMembersRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetAudienceListMembersRequest::class, 
      "type.googleapis.com/clientapi.stories.v1.SetAudienceListMembersRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: SetAudienceListMembersRequest): Int {
        var size = value.unknownFields.size
        // Example: ["a", "bc"] costs (1 key + 1 length + 1) + (1 + 1 + 2) = 7 bytes; an empty list
        // adds 0.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.member_ids)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetAudienceListMembersRequest) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.member_ids)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SetAudienceListMembersRequest) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.member_ids)
      }

      override fun decode(reader: ProtoReader): SetAudienceListMembersRequest {
        // Starts empty, so a request with no tag-1 records decodes to an empty list.
        val member_ids = mutableListOf<String>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> member_ids.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return SetAudienceListMembersRequest(
          member_ids = member_ids,
          unknownFields = unknownFields
        )
      }

      // Member ids are kept as they are; only unknownFields are dropped.
      override fun redact(value: SetAudienceListMembersRequest): SetAudienceListMembersRequest =
          SetAudienceListMembersRequest(
        member_ids = value.member_ids,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
