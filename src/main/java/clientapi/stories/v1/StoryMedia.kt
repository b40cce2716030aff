/*
 * Holds a media item's poster string, width, height, `duration_ms` and a list of
 * StoryMediaRendition entries, and converts it to and from protobuf bytes through the companion
 * ProtoAdapter. Renditions are sized, encoded, decoded and redacted one element at a time by
 * delegating to `StoryMediaRendition.ADAPTER`. The constructor has no defaults, so callers must
 * pass every field, including `unknownFields`. `decode` supplies the proto3 defaults for anything
 * absent. Tags outside 1 to 5 are kept in `unknownFields` and written after the known fields.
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
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

@Suppress("NewApi", "AutoboxingStateCreation", "BooleanMethodIsAlwaysInverted")
class StoryMedia(
    val poster: String,
    val width: Int,
    val height: Int,
    val duration_ms: Int,
    renditions: List<StoryMediaRendition>,
    unknownFields: ByteString,
) : Message<StoryMedia, Nothing>(ADAPTER, unknownFields) {
    /**
     * `renditions` is exposed as the `immutableCopyOf` result, not the constructor argument, and
     * this stored list is what `equals`, `hashCode` and the adapter read.
     */
    val renditions: List<StoryMediaRendition> = immutableCopyOf("renditions", renditions)

    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is StoryMedia) return false
        if (unknownFields != other.unknownFields) return false
        if (poster != other.poster) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (duration_ms != other.duration_ms) return false
        if (renditions != other.renditions) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited field, where 0 means not yet computed. The fields
        // are combined in the same order that `equals` compares them.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + poster.hashCode()
            // Int fields are added directly instead of through `hashCode()`; Int arithmetic wraps
            // on overflow.
            result = result * 37 + width
            result = result * 37 + height
            result = result * 37 + duration_ms
            result = result * 37 + renditions.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "poster=${sanitize(poster)}"
        result += "width=$width"
        result += "height=$height"
        result += "duration_ms=$duration_ms"
        // Renditions are printed with their own `toString`, not through `sanitize`, and only when
        // the list is non-empty.
        if (renditions.isNotEmpty()) result += "renditions=$renditions"
        return result.joinToString(prefix = "StoryMedia{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<StoryMedia> = object : ProtoAdapter<StoryMedia>(
            FieldEncoding.LENGTH_DELIMITED, 
            StoryMedia::class, 
            "type.googleapis.com/clientapi.stories.v1.StoryMedia", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            override fun encodedSize(value: StoryMedia): Int {
                var size = value.unknownFields.size
                if (value.poster != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.poster)
                // An INT32 of zero is skipped. `width` = 1080 costs 3 bytes: one tag byte plus a
                // 2-byte varint, because 1080 is at least 128 and below 16384. A negative value is
                // sign-extended to a 10-byte varint, which makes 11 bytes with the tag.
                if (value.width != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.width)
                if (value.height != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.height)
                if (value.duration_ms != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.duration_ms)
                // Each rendition becomes its own length-delimited entry under tag 5, sized by
                // `StoryMediaRendition.ADAPTER`. An empty list adds 0.
                size += StoryMediaRendition.ADAPTER.asRepeated().encodedSizeWithTag(5, value.renditions)
                return size
            }

            override fun encode(writer: ProtoWriter, value: StoryMedia) {
                if (value.poster != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.poster)
                if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.width)
                if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.height)
                if (value.duration_ms != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.duration_ms)
                StoryMediaRendition.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.renditions)
                writer.writeBytes(value.unknownFields)
            }

            // This is the forward order reversed, because this writer prepends. The resulting
            // bytes match the forward `encode`, with tags ascending and unknown fields last.
            override fun encode(writer: ReverseProtoWriter, value: StoryMedia) {
                writer.writeBytes(value.unknownFields)
                StoryMediaRendition.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.renditions)
                if (value.duration_ms != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.duration_ms)
                if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.height)
                if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.width)
                if (value.poster != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.poster)
            }

            override fun decode(reader: ProtoReader): StoryMedia {
                var poster: String = ""
                var width: Int = 0
                var height: Int = 0
                var duration_ms: Int = 0
                val renditions = mutableListOf<StoryMediaRendition>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // For tags 1 to 4, a repeated tag leaves the last value read. A missing
                        // tag keeps the default of "" or 0.
                        1 -> poster = ProtoAdapter.STRING.decode(reader)
                        2 -> width = ProtoAdapter.INT32.decode(reader)
                        3 -> height = ProtoAdapter.INT32.decode(reader)
                        4 -> duration_ms = ProtoAdapter.INT32.decode(reader)
                        // Each tag 5 decodes one nested rendition from its length-delimited bytes
                        // and appends it, preserving wire order.
                        5 -> renditions.add(StoryMediaRendition.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return StoryMedia(
                    poster = poster,
                    width = width,
                    height = height,
                    duration_ms = duration_ms,
                    renditions = renditions,
                    unknownFields = unknownFields,
                )
            }

            // Unknown fields are dropped, and each rendition passes through
            // `StoryMediaRendition.ADAPTER`'s `redact`. The scalar fields are copied unchanged.
            override fun redact(value: StoryMedia): StoryMedia = StoryMedia(
                poster = value.poster,
                width = value.width,
                height = value.height,
                duration_ms = value.duration_ms,
                renditions = value.renditions.redactElements(StoryMediaRendition.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
