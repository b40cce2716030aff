/*
 * Holds a single `changed` flag and converts it to and from protobuf bytes through the companion
 * ProtoAdapter. Decoding builds instances. Encoding, `encodedSize`, `equals` and `hashCode` all
 * read the same two values, `changed` and `unknownFields`. Bytes under any tag other than 1 are
 * kept in `unknownFields` and written back out after the known field.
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

@Suppress("NewApi", "AutoboxingStateCreation", "BooleanMethodIsAlwaysInverted")
class SetStoryPushMutedResponse(
    val changed: Boolean,
    unknownFields: ByteString,
) : Message<SetStoryPushMutedResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * This message offers no builder, and `newBuilder` always throws `AssertionError`, so a
     * modified copy has to be made through the constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetStoryPushMutedResponse) return false
        if (unknownFields != other.unknownFields) return false
        return changed == other.changed
    }

    override fun hashCode(): Int {
        // `hashCode` is the inherited cache field, where 0 means not yet computed. For an
        // unknown-field hash u and `changed` = true, the result is u * 37 + 1231, which is then
        // cached. A result that happens to be exactly 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + changed.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "changed=$changed"
        return result.joinToString(prefix = "SetStoryPushMutedResponse{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetStoryPushMutedResponse> = object : ProtoAdapter<SetStoryPushMutedResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            SetStoryPushMutedResponse::class, 
            "type.googleapis.com/clientapi.stories.v1.SetStoryPushMutedResponse", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            override fun encodedSize(value: SetStoryPushMutedResponse): Int {
                var size = value.unknownFields.size
                // Under proto3 the default `false` is never written. With `changed` = true and no
                // unknown fields, the size is 2: one tag byte and one varint byte.
                if (value.changed != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.changed)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SetStoryPushMutedResponse) {
                if (value.changed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.changed)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so unknown fields are written
            // first here. That way they land after tag 1 in the output, matching the forward
            // `encode`.
            override fun encode(writer: ReverseProtoWriter, value: SetStoryPushMutedResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.changed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.changed)
            }

            override fun decode(reader: ProtoReader): SetStoryPushMutedResponse {
                var changed = false
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If tag 1 appears more than once, the last value read wins. If it is
                        // absent, `changed` stays false.
                        1 -> changed = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetStoryPushMutedResponse(
                    changed = changed,
                    unknownFields = unknownFields,
                )
            }

            // Only `unknownFields` is cleared; `changed` is copied unchanged.
            override fun redact(value: SetStoryPushMutedResponse): SetStoryPushMutedResponse = SetStoryPushMutedResponse(
                changed = value.changed,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
