/*
 * Wraps a single proto3 boolean, changed, plus preserved unknown tag bytes, and turns them into
 * wire bytes and back through the companion ADAPTER. false is the proto3 default and is never
 * written, so an encoded message with false holds only its unknown fields, possibly zero bytes.
 * Decoding those bytes gives false again, and decoding an unknown tag keeps its bytes for the next
 * encode.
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

class MuteStoryAuthorResponse(
    val changed: Boolean,
    unknownFields: ByteString,
) : Message<MuteStoryAuthorResponse, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MuteStoryAuthorResponse) return false
        if (unknownFields != other.unknownFields) return false
        if (changed != other.changed) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is memoised in the inherited field; a result of 0 can't be told apart from not
        // yet computed and is recomputed on each call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + changed.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """changed=$changed"""
        return result.joinToString(prefix = "MuteStoryAuthorResponse{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<MuteStoryAuthorResponse> = object : ProtoAdapter<MuteStoryAuthorResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            MuteStoryAuthorResponse::class, 
            "type.googleapis.com/clientapi.stories.v1.MuteStoryAuthorResponse", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            // Example: changed = true costs 2 bytes, one key byte for tag 1 plus one varint byte,
            // while false costs 0, leaving only unknownFields.size.
            override fun encodedSize(value: MuteStoryAuthorResponse): Int {
                var size = value.unknownFields.size
                if (value.changed) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.changed)
                return size
            }

            override fun encode(writer: ProtoWriter, value: MuteStoryAuthorResponse) {
                if (value.changed) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.changed)
                writer.writeBytes(value.unknownFields)
            }

            // Unknown fields go in first because the reverse writer prepends, which leaves tag 1
            // ahead of them in the final bytes, as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: MuteStoryAuthorResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.changed) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.changed)
            }

            override fun decode(reader: ProtoReader): MuteStoryAuthorResponse {
                var changed = false
                // A missing tag 1 leaves changed false, and a repeated tag 1 keeps the last value
                // decoded.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> changed = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return MuteStoryAuthorResponse(changed, unknownFields)
            }

            // Only the unknown field bytes are dropped; changed is copied as it is.
            override fun redact(value: MuteStoryAuthorResponse): MuteStoryAuthorResponse = MuteStoryAuthorResponse(
                changed = value.changed,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
