/*
 * Holds an audience setting, made of an enum scope, a list id string, and two string lists of
 * selected and excluded user ids, and converts it to and from protobuf bytes through the companion
 * ProtoAdapter. `decode` collects each field and passes it to the constructor, which stores both
 * id lists through `immutableCopyOf`. `encode`, `encodedSize`, `equals`, `hashCode` and `toString`
 * then read those stored lists. Every constructor parameter has a default, and fields left at
 * their defaults are not written. Unknown tags, including scope numbers the enum cannot map, end
 * up in `unknownFields` and are written after the known fields.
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

@Suppress("NewApi", "AutoboxingStateCreation", "BooleanMethodIsAlwaysInverted")
class StoryAudience(
    val scope: StoryAudienceScope = StoryAudienceScope.STORY_AUDIENCE_SCOPE_UNSPECIFIED,
    val list_id: String = "",
    selected_user_ids: List<String> = emptyList(),
    exclude_user_ids: List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<StoryAudience, Nothing>(ADAPTER, unknownFields) {
    /**
     * The property holds the `immutableCopyOf` result rather than the caller's list, and it is
     * this stored list that every other member reads.
     */
    val selected_user_ids: List<String> = immutableCopyOf("selected_user_ids", selected_user_ids)

    val exclude_user_ids: List<String> = immutableCopyOf("exclude_user_ids", exclude_user_ids)

    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is StoryAudience) return false
        if (unknownFields != other.unknownFields) return false
        if (scope != other.scope) return false
        if (list_id != other.list_id) return false
        if (selected_user_ids != other.selected_user_ids) return false
        if (exclude_user_ids != other.exclude_user_ids) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited `hashCode` field. Each field is folded in as result
        // * 37 + its hash, in the same order that `equals` checks them. A computed 0 is not cached
        // and is recomputed on the next call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + scope.hashCode()
            result = result * 37 + list_id.hashCode()
            result = result * 37 + selected_user_ids.hashCode()
            result = result * 37 + exclude_user_ids.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "scope=$scope"
        // `scope` and `list_id` are always printed, even at their defaults, and string values go
        // through `sanitize`. The id lists appear only when they hold at least one entry.
        result += "list_id=${sanitize(list_id)}"
        if (selected_user_ids.isNotEmpty()) result += "selected_user_ids=${sanitize(selected_user_ids)}"
        if (exclude_user_ids.isNotEmpty()) result += "exclude_user_ids=${sanitize(exclude_user_ids)}"
        return result.joinToString(prefix = "StoryAudience{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<StoryAudience> = object : ProtoAdapter<StoryAudience>(
            FieldEncoding.LENGTH_DELIMITED, 
            StoryAudience::class, 
            "type.googleapis.com/clientapi.stories.v1.StoryAudience", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            override fun encodedSize(value: StoryAudience): Int {
                var size = value.unknownFields.size
                // Scalars at their proto3 defaults add nothing. Each repeated string is written as
                // its own tagged entry, so a `selected_user_ids` of two 2-character ids adds 2 ×
                // (1 tag + 1 length + 2) = 8 bytes, while an empty list adds 0.
                if (value.scope != StoryAudienceScope.STORY_AUDIENCE_SCOPE_UNSPECIFIED) size += StoryAudienceScope.ADAPTER.encodedSizeWithTag(1, value.scope)
                if (value.list_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.list_id)
                size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(3, value.selected_user_ids)
                size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(4, value.exclude_user_ids)
                return size
            }

            override fun encode(writer: ProtoWriter, value: StoryAudience) {
                if (value.scope != StoryAudienceScope.STORY_AUDIENCE_SCOPE_UNSPECIFIED) StoryAudienceScope.ADAPTER.encodeWithTag(writer, 1, value.scope)
                if (value.list_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.list_id)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.selected_user_ids)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.exclude_user_ids)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so fields are written from tag 4 down to 1 after the
            // unknown fields. This produces the same layout as the forward `encode`: tags 1 to 4,
            // then unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: StoryAudience) {
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.exclude_user_ids)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.selected_user_ids)
                if (value.list_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.list_id)
                if (value.scope != StoryAudienceScope.STORY_AUDIENCE_SCOPE_UNSPECIFIED) StoryAudienceScope.ADAPTER.encodeWithTag(writer, 1, value.scope)
            }

            override fun decode(reader: ProtoReader): StoryAudience {
                var scope: StoryAudienceScope = StoryAudienceScope.STORY_AUDIENCE_SCOPE_UNSPECIFIED
                var list_id: String = ""
                val selected_user_ids = mutableListOf<String>()
                val exclude_user_ids = mutableListOf<String>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A scope number that `StoryAudienceScope` cannot map throws. That number
                        // is then kept as a varint unknown field under tag 1, so re-encoding
                        // preserves it. `scope` keeps its prior value, which is UNSPECIFIED unless
                        // an earlier tag 1 set it.
                        1 -> try { scope = StoryAudienceScope.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        // If tag 2 repeats, the last string wins.
                        2 -> list_id = ProtoAdapter.STRING.decode(reader)
                        // Each occurrence of tag 3 or tag 4 appends one id, keeping wire order.
                        // Duplicates are kept.
                        3 -> selected_user_ids.add(ProtoAdapter.STRING.decode(reader))
                        4 -> exclude_user_ids.add(ProtoAdapter.STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return StoryAudience(
                    scope = scope,
                    list_id = list_id,
                    selected_user_ids = selected_user_ids,
                    exclude_user_ids = exclude_user_ids,
                    unknownFields = unknownFields,
                )
            }

            // No field is marked for redaction, so every known field is carried over and only
            // `unknownFields` is dropped.
            override fun redact(value: StoryAudience): StoryAudience = StoryAudience(
                scope = value.scope,
                list_id = value.list_id,
                selected_user_ids = value.selected_user_ids,
                exclude_user_ids = value.exclude_user_ids,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
