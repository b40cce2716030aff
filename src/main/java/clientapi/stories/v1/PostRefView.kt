/*
 * Places a referenced post by id with an optional position and size, which are nested StoryOverlay
 * Vec2 and Size messages, plus scale and rotation doubles, in an immutable proto3 message. The
 * companion ADAPTER writes a nested message only when it is non-null and a number only when it is
 * not its default, and decoding leaves absent fields as null or zero. Redaction passes the nested
 * messages to their own adapters and drops unknownFields. equals and hashCode cover every field,
 * including the retained unknown bytes.
 */
package clientapi.stories.v1

import clientapi.stories.v1.StoryOverlay.Size
import clientapi.stories.v1.StoryOverlay.Vec2
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import okio.ByteString

public class PostRefView(
    post_id: Long = 0L,
    pos: Vec2? = null,
    size: Size? = null,
    scale: Double = 0.0,
    rotation: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PostRefView, Nothing>(ADAPTER, unknownFields) {
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public val post_id: Long = post_id

    @field:WireField(
        tag = 2,
        adapter = "clientapi.stories.v1.StoryOverlay\$Vec2#ADAPTER"
    )
    /**
     * null means absent; a present Vec2 whose own fields are all defaults is still written as a
     * tag with an empty body and decodes as non-null.
     */
    public val pos: Vec2? = pos

    @field:WireField(
        tag = 3,
        adapter = "clientapi.stories.v1.StoryOverlay\$Size#ADAPTER"
    )
    public val size: Size? = size

    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
    )
    /**
     * A DOUBLE is always a fixed 8 bytes, so a non-default scale adds 9 bytes including its
     * one-byte key, e.g. 1.5.
     */
    public val scale: Double = scale

    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
    )
    public val rotation: Double = rotation

    override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in proto2 syntax. Use copy() instead.")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PostRefView) return false
        if (unknownFields != other.unknownFields) return false
        if (post_id != other.post_id) return false
        if (pos != other.pos) return false
        if (size != other.size) return false
        // Doubles are compared with Kotlin's primitive ==, while the adapter below tests for the
        // default with Double.equals.
        if (scale != other.scale) return false
        if (rotation != other.rotation) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + post_id.hashCode()
            // An absent nested message contributes 0 to the hash.
            result = result * 37 + (pos?.hashCode() ?: 0)
            result = result * 37 + (size?.hashCode() ?: 0)
            result = result * 37 + scale.hashCode()
            result = result * 37 + rotation.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """post_id=$post_id"""
        // pos and size are printed only when present; the numeric fields are always printed.
        if (pos != null) result += """pos=$pos"""
        if (size != null) result += """size=$size"""
        result += """scale=$scale"""
        result += """rotation=$rotation"""
        return result.joinToString(prefix = "PostRefView{", separator = ", ", postfix = "}")
    }

    public fun copy(
        post_id: Long = this.post_id,
        pos: Vec2? = this.pos,
        size: Size? = this.size,
        scale: Double = this.scale,
        rotation: Double = this.rotation,
        unknownFields: ByteString = this.unknownFields
    ): PostRefView = PostRefView(post_id, pos, size, scale, rotation, unknownFields)

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<PostRefView> = object : ProtoAdapter<PostRefView>(
            FieldEncoding.LENGTH_DELIMITED, 
            PostRefView::class, 
            "type.googleapis.com/clientapi.stories.v1.PostRefView", 
            PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            override fun encodedSize(`value`: PostRefView): Int {
                // Begins with the unknown bytes and adds each field under the same conditions the
                // encoders use, so the sizes match.
                var size = value.unknownFields.size
                if (value.post_id != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1,
                        value.post_id)
                if (value.pos != null) size += Vec2.ADAPTER.encodedSizeWithTag(2, value.pos)
                if (value.size != null) size += Size.ADAPTER.encodedSizeWithTag(3, value.size)
                // equals(0.0) is boxed equality, so -0.0 counts as non-default and is written,
                // keeping its sign, while only a positive zero is skipped.
                if (!value.scale.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.scale)
                if (!value.rotation.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(5,
                        value.rotation)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: PostRefView) {
                // Fields go out in ascending tag order, then the unknown bytes.
                if (value.post_id != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.post_id)
                if (value.pos != null) Vec2.ADAPTER.encodeWithTag(writer, 2, value.pos)
                if (value.size != null) Size.ADAPTER.encodeWithTag(writer, 3, value.size)
                if (!value.scale.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.scale)
                if (!value.rotation.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.rotation)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: PostRefView) {
                // Reverse order from the end backwards yields the same byte layout as the forward
                // encoder: tags 1 to 5, then the unknown bytes.
                writer.writeBytes(value.unknownFields)
                if (!value.rotation.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.rotation)
                if (!value.scale.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.scale)
                if (value.size != null) Size.ADAPTER.encodeWithTag(writer, 3, value.size)
                if (value.pos != null) Vec2.ADAPTER.encodeWithTag(writer, 2, value.pos)
                if (value.post_id != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.post_id)
            }

            override fun decode(reader: ProtoReader): PostRefView {
                var post_id: Long = 0L
                var pos: Vec2? = null
                var size: Size? = null
                var scale: Double = 0.0
                var rotation: Double = 0.0
                // Each known tag assigns its variable, so a repeated pos or size replaces the
                // earlier value rather than merging with it; other tags are kept as unknown bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> post_id = ProtoAdapter.INT64.decode(reader)
                        2 -> pos = Vec2.ADAPTER.decode(reader)
                        3 -> size = Size.ADAPTER.decode(reader)
                        4 -> scale = ProtoAdapter.DOUBLE.decode(reader)
                        5 -> rotation = ProtoAdapter.DOUBLE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PostRefView(
                    post_id = post_id,
                    pos = pos,
                    size = size,
                    scale = scale,
                    rotation = rotation,
                    unknownFields = unknownFields
                )
            }

            // ?.let keeps an absent pos or size as null and redacts only the present ones;
            // post_id, scale and rotation pass through unchanged.
            override fun redact(`value`: PostRefView): PostRefView = value.copy(
                pos = value.pos?.let(Vec2.ADAPTER::redact),
                size = value.size?.let(Size.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
