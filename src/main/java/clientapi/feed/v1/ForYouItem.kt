/*
 * Represents one proto3 feed entry, holding an optional Post and an optional page position, and
 * converts it to and from protobuf bytes through the companion ADAPTER. Both fields are nullable,
 * and null means the field is absent on the wire. Encode writes a field only when it is non-null,
 * and decode leaves a field null unless its tag appears. The nested post is handled entirely by
 * Post.ADAPTER.
 */
package clientapi.feed.v1

import clientapi.posts.v1.Post
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class ForYouItem(
    public val post: Post?,
    public val page_position: Int?,
    unknownFields: ByteString,
) : Message<ForYouItem, Nothing>(ADAPTER, unknownFields) {
    // No builder exists for this message.
    public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ForYouItem")

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ForYouItem) return false
        if (unknownFields != other.unknownFields) return false
        if (post != other.post) return false
        if (page_position != other.page_position) return false
        return true
    }

    /**
     * Caches the hash in the inherited hashCode field, with 0 meaning not yet computed. A null
     * field adds 0 in the result * 37 + fieldHash chain.
     */
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (post?.hashCode() ?: 0)
            result = result * 37 + (page_position?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        if (post != null) result += """post=$post"""
        // page_position is shown whenever it is set, even when it is 0.
        if (page_position != null) result += """page_position=$page_position"""
        return result.joinToString(prefix = "ForYouItem{", separator = ", ", postfix = "}")
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<ForYouItem> = object :
            ProtoAdapter<ForYouItem>(
            FieldEncoding.LENGTH_DELIMITED, 
            ForYouItem::class, 
            "type.googleapis.com/clientapi.feed.v1.ForYouItem", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/feed/v1/feed.proto"
        ) {
            public override fun encodedSize(`value`: ForYouItem): Int {
                var size = value.unknownFields.size
                if (value.post != null) size += Post.ADAPTER.encodedSizeWithTag(1, value.post)
                // There is no default-value check here. The INT32 adapter adds nothing for a null
                // value, but a page_position of 0 is still sized and written, so after a round
                // trip 0 stays distinct from absent.
                size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.page_position)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: ForYouItem): Unit {
                if (value.post != null) Post.ADAPTER.encodeWithTag(writer, 1, value.post)
                ProtoAdapter.INT32.encodeWithTag(writer, 2, value.page_position)
                writer.writeBytes(value.unknownFields)
            }

            public override fun encode(writer: ReverseProtoWriter, `value`: ForYouItem): Unit {
                writer.writeBytes(value.unknownFields)
                // Written before post because the reverse writer builds the message back to front.
                // The final bytes then hold post, then page_position, then the unknown fields.
                ProtoAdapter.INT32.encodeWithTag(writer, 2, value.page_position)
                if (value.post != null) Post.ADAPTER.encodeWithTag(writer, 1, value.post)
            }

            public override fun decode(reader: ProtoReader): ForYouItem {
                var post: Post? = null
                var page_position: Int? = null
                val unknownFields = reader.forEachTag { tag ->
                when (tag) {
                1 -> post = Post.ADAPTER.decode(reader)
                // If tag 2 appears again, it overwrites the earlier value, so the last one wins.
                2 -> page_position = ProtoAdapter.INT32.decode(reader)
                else -> reader.readUnknownField(tag)
                }
                }
                return ForYouItem(
                    post = post,
                    page_position = page_position,
                    unknownFields = unknownFields
                )
            }

            // Redacts a present post through Post.ADAPTER, keeps page_position and drops unknown
            // fields. A null post stays null.
            public override fun redact(`value`: ForYouItem): ForYouItem = ForYouItem(
                post = value.post?.let(Post.ADAPTER::redact),
                page_position = value.page_position,
                unknownFields = ByteString.EMPTY
            )
        }

    }
}
