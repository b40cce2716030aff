/*
 * Defines an immutable protocol buffer message made of a list of SegmentView entries, an optional
 * author User and an optional ViewerStoryPushState, along with its ProtoAdapter. Nested values are
 * sized, written, read and redacted by delegating to SegmentView.ADAPTER, User.ADAPTER and
 * ViewerStoryPushState.ADAPTER. A null author or push state means the field is absent: encoding
 * writes nothing for it, and decoding yields null when its tag never appears. Tags other than 1, 2
 * and 4 are kept as raw bytes in unknownFields and written back after the known fields.
 */
package clientapi.stories.v1

import clientapi.common.v1.User
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * Built by decode and redact below. Both nested fields may be null, and the segments list is
 * copied.
 */
public class StoryReelResponse(
    segments: List<SegmentView>,
    public val author: User?,
    public val viewer_push_state: ViewerStoryPushState?,
    unknownFields: ByteString,
) : Message<StoryReelResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * Stores an immutable copy of the segments, so later edits to the caller's list do not reach
     * this message.
     */
    public val segments: List<SegmentView> = immutableCopyOf("segments", segments)

    @Deprecated(
        message = "Builders are not available for this message",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Always throws, so instances are only made through the constructor.
     */
    public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is StoryReelResponse) return false
        // Unrecognized bytes take part in equality, so otherwise matching messages with different
        // unknown fields are not equal.
        if (unknownFields != other.unknownFields) return false
        if (segments != other.segments) return false
        if (author != other.author) return false
        if (viewer_push_state != other.viewer_push_state) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + segments.hashCode()
            // A null author contributes 0, the same as an author whose hash is 0.
            result = result * 37 + (author?.hashCode() ?: 0)
            result = result * 37 + (viewer_push_state?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // Empty segments and null nested fields are left out, so a message with only unknown bytes
        // prints as StoryReelResponse{}.
        if (segments.isNotEmpty()) result += """segments=$segments"""
        if (author != null) result += """author=$author"""
        if (viewer_push_state != null) result += """viewer_push_state=$viewer_push_state"""
        return result.joinToString(prefix = """StoryReelResponse{""", separator = """, """, postfix = "}")
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<StoryReelResponse> = object : ProtoAdapter<StoryReelResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            StoryReelResponse::class, 
            "type.googleapis.com/clientapi.stories.v1.StoryReelResponse", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            public override fun encodedSize(`value`: StoryReelResponse): Int {
                // Starts from the unknown bytes, which encode copies out as they are.
                var size = value.unknownFields.size
                // Every segment is a separate tag 1 record, each sized with its key, length prefix
                // and content.
                size += SegmentView.ADAPTER.asRepeated().encodedSizeWithTag(1, value.segments)
                // A null author adds nothing, matching the encoders, which skip it.
                if (value.author != null) size += User.ADAPTER.encodedSizeWithTag(2, value.author)
                // The push state uses tag 4. Tag 3 is not handled by this adapter, so a tag 3
                // field read from the wire lands in unknownFields.
                if (value.viewer_push_state != null) size +=
                        ViewerStoryPushState.ADAPTER.encodedSizeWithTag(4, value.viewer_push_state)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: StoryReelResponse) {
                SegmentView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.segments)
                if (value.author != null) User.ADAPTER.encodeWithTag(writer, 2, value.author)
                if (value.viewer_push_state != null) ViewerStoryPushState.ADAPTER.encodeWithTag(writer, 4,
                        value.viewer_push_state)
                 writer.writeBytes(value.unknownFields)
            }

            public override fun encode(writer: ReverseProtoWriter, `value`: StoryReelResponse) {
                // The reverse writer prepends, so this field order (unknown bytes, 4, 2, 1) yields
                // the same bytes as the forward encoder's order (1, 2, 4, unknown bytes).
                writer.writeBytes(value.unknownFields)
                if (value.viewer_push_state != null) ViewerStoryPushState.ADAPTER.encodeWithTag(writer, 4,
                        value.viewer_push_state)
                if (value.author != null) User.ADAPTER.encodeWithTag(writer, 2, value.author)
                SegmentView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.segments)
            }

            public override fun decode(reader: ProtoReader): StoryReelResponse {
                val segments = mutableListOf<SegmentView>()
                var author: User? = null
                var viewer_push_state: ViewerStoryPushState? = null
                // The bytes of every tag passed to readUnknownField are gathered and returned as
                // the message's unknownFields.
                val unknownFields = reader.forEachTag { tag -> when (tag) {
                    // Segments are appended in wire order, one per tag 1 record.
                    1 -> segments.add(SegmentView.ADAPTER.decode(reader))
                    // A second tag 2 replaces the earlier author instead of merging with it.
                    2 -> author = User.ADAPTER.decode(reader)
                    4 -> viewer_push_state = ViewerStoryPushState.ADAPTER.decode(reader)
                    else -> reader.readUnknownField(tag)
                } }
                return StoryReelResponse(
                    segments = segments,
                    author = author,
                    viewer_push_state = viewer_push_state,
                    unknownFields = unknownFields
                )
            }

            // Redacts each segment and any non-null nested message through its own adapter, keeps
            // nulls as null and clears the unknown bytes.
            public override fun redact(`value`: StoryReelResponse): StoryReelResponse = StoryReelResponse(
                segments = value.segments.redactElements(SegmentView.ADAPTER),
                author = value.author?.let(User.ADAPTER::redact),
                viewer_push_state = value.viewer_push_state?.let(ViewerStoryPushState.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
