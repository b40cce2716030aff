/*
 * Carries a request to create an audience list, with a kind, a name and a list of member ids, and
 * converts it to and from protobuf bytes through its companion ADAPTER. Every constructor argument
 * has a default, so CreateAudienceListRequest() is the empty message and encodes to zero bytes.
 * The two string fields are left out when empty. member_ids is handed to the repeated adapter as
 * is, which writes one tag-3 record per element and nothing for an empty list. decode gathers
 * those records back into a list in the order read and keeps unrecognised tags in unknownFields
 * for re-encoding.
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

public class CreateAudienceListRequest(
    public val kind: String = "",
    public val name: String = "",
    member_ids: List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CreateAudienceListRequest, Nothing>(ADAPTER, unknownFields) {
    /**
     * The stored value goes through immutableCopyOf with the field name rather than being the
     * argument itself; decode hands over a mutable list, and this is where it becomes the exposed
     * value.
     */
    public val member_ids: List<String> = immutableCopyOf("member_ids", member_ids)

    @Deprecated(
      message = "Shouldn't be used in Kotlin",
      level = DeprecationLevel.HIDDEN,
    )
    public override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CreateAudienceListRequest) return false
        if (unknownFields != other.unknownFields) return false
        if (kind != other.kind) return false
        if (name != other.name) return false
        // List equality is element by element and order-sensitive, so the same ids in another
        // order make two requests unequal.
        if (member_ids != other.member_ids) return false
        return true
    }

    public override fun hashCode(): Int {
        // Uses the same cached scheme as the other hash: 0 marks a value not yet computed, and
        // member_ids contributes through the list's content hash.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + kind.hashCode()
            result = result * 37 + name.hashCode()
            result = result * 37 + member_ids.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """kind=${sanitize(kind)}"""
        result += """name=${sanitize(name)}"""
        // kind and name are printed even when empty, but member_ids only when it holds at least
        // one id.
        if (member_ids.isNotEmpty()) result += """member_ids=${sanitize(member_ids)}"""
        return result.joinToString(prefix = "CreateAudienceListRequest{", separator = ", ", postfix = "}")
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<CreateAudienceListRequest> = object :
                ProtoAdapter<CreateAudienceListRequest>(
            FieldEncoding.LENGTH_DELIMITED,
            CreateAudienceListRequest::class,
            "type.googleapis.com/clientapi.stories.v1.CreateAudienceListRequest",
            Syntax.PROTO_3,
            null,
            "clientapi/stories/v1/stories.proto"
        ) {
            public override fun encodedSize(`value`: CreateAudienceListRequest): Int {
                var size = value.unknownFields.size
                if (value.kind != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.kind)
                if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
                // No emptiness check is needed because the repeated adapter sizes each element as
                // its own tag-3 record and an empty list adds 0. Example: ["a", "bc"] costs
                // (1+1+1) + (1+1+2) = 7 bytes.
                size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(3, value.member_ids)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: CreateAudienceListRequest) {
                if (value.kind != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.kind)
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.member_ids)
                writer.writeBytes(value.unknownFields)
            }

            // Runs in reverse tag order with unknownFields first, so the finished bytes read
            // forward as kind, name, member_ids, then unknown fields, matching the forward encode.
            public override fun encode(writer: ReverseProtoWriter, `value`: CreateAudienceListRequest) {
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.member_ids)
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
                if (value.kind != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.kind)
            }

            public override fun decode(reader: ProtoReader): CreateAudienceListRequest {
                var kind: String = ""
                var name: String = ""
                val member_ids = mutableListOf<String>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> kind = ProtoAdapter.STRING.decode(reader)
                        2 -> name = ProtoAdapter.STRING.decode(reader)
                        // Each tag-3 record appends one id, so repeated and duplicate ids survive
                        // in wire order, while kind and name take the last value seen.
                        3 -> member_ids.add(ProtoAdapter.STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CreateAudienceListRequest(
                    kind = kind,
                    name = name,
                    member_ids = member_ids,
                    unknownFields = unknownFields
                )
            }

            // Only unknownFields is dropped; member_ids is passed back through the constructor.
            public override fun redact(`value`: CreateAudienceListRequest): CreateAudienceListRequest =
                CreateAudienceListRequest(
                    value.kind,
                    value.name,
                    value.member_ids,
                    ByteString.EMPTY,
                )
        }

        /**
         * Fixes the Java serialization version id for this class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
