/*
 * Holds one proto3 message with an enum kind, an integer position, width and height, two strings
 * and a nested list of renditions, plus the Wire adapter that sizes, writes, reads and redacts it.
 * A write runs encodedSize and then one of the two encode methods, and both encode methods produce
 * the same field order. A read gathers each tag into a local and builds the instance, with proto3
 * defaults for anything absent. Bytes under tags the adapter does not know are carried in
 * unknownFields and written back after the known fields.
 */
package clientapi.posts.v1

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

/**
 * Instances are immutable and made only through this constructor, because the second type argument
 * to Message is Nothing, so there is no builder type.
 */
public class PostMedia(
  public val type: PostMediaType,
  public val position: Int,
  public val width: Int,
  public val height: Int,
  public val aspect_ratio: String,
  public val poster: String,
  renditions: List<PostMediaRendition>,
  unknownFields: ByteString,
) : Message<PostMedia, Nothing>(ADAPTER, unknownFields) {
  public val renditions: List<PostMediaRendition> = immutableCopyOf("renditions", renditions)

  /**
   * Always throws AssertionError, so a changed copy must be made by calling the constructor with
   * every field.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostMedia) return false
    // Unknown bytes count too, so two messages with the same known fields but different preserved
    // unknown fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (type != other.type) return false
    if (position != other.position) return false
    if (width != other.width) return false
    if (height != other.height) return false
    if (aspect_ratio != other.aspect_ratio) return false
    if (poster != other.poster) return false
    if (renditions != other.renditions) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, and 0 means not yet computed, so a hash that really comes
    // out as 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each field is folded in as result * 37 + its hash, covering the same fields equals checks,
      // so equal messages hash equally.
      result = result * 37 + type.hashCode()
      result = result * 37 + position.hashCode()
      result = result * 37 + width.hashCode()
      result = result * 37 + height.hashCode()
      result = result * 37 + aspect_ratio.hashCode()
      result = result * 37 + poster.hashCode()
      result = result * 37 + renditions.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """type=$type"""
    result += """position=$position"""
    result += """width=$width"""
    result += """height=$height"""
    result += """aspect_ratio=${sanitize(aspect_ratio)}"""
    result += """poster=${sanitize(poster)}"""
    // An empty list is left out, so a media with no renditions prints only the six scalar fields,
    // with both strings passed through sanitize.
    if (renditions.isNotEmpty()) result += """renditions=$renditions"""
    return result.joinToString(prefix = "PostMedia{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostMedia> = object : ProtoAdapter<PostMedia>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostMedia::class, 
      "type.googleapis.com/clientapi.posts.v1.PostMedia", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(`value`: PostMedia): Int {
        // Adds a known field only when it differs from its proto3 default, which are the same
        // conditions both encode methods use, so a parent's length prefix matches the bytes
        // written. For example, position 300 adds 3 bytes (one key byte for field 2 and a two-byte
        // varint), while a negative position adds 11 bytes because INT32 sign-extends to a
        // ten-byte varint.
        var size = value.unknownFields.size
        if (value.type != PostMediaType.POST_MEDIA_TYPE_UNSPECIFIED) size +=
            PostMediaType.ADAPTER.encodedSizeWithTag(1, value.type)
        if (value.position != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.position)
        if (value.width != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.width)
        if (value.height != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.height)
        if (value.aspect_ratio != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5,
            value.aspect_ratio)
        if (value.poster != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.poster)
        // The repeated field has no default check: an empty list adds 0, and each rendition costs
        // its key, its length prefix and its own encoded size.
        size += PostMediaRendition.ADAPTER.asRepeated().encodedSizeWithTag(7, value.renditions)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PostMedia) {
        if (value.type != PostMediaType.POST_MEDIA_TYPE_UNSPECIFIED) PostMediaType.ADAPTER.encodeWithTag(writer,
            1, value.type)
        if (value.position != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.position)
        if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.width)
        if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.height)
        if (value.aspect_ratio != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.aspect_ratio)
        if (value.poster != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.poster)
        PostMediaRendition.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.renditions)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: PostMedia) {
        // The reverse writer fills its buffer from the end, so unknown fields written first land
        // last, and fields 7 down to 1 come out as 1 to 7, the same as the forward encode.
        writer.writeBytes(value.unknownFields)
        PostMediaRendition.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.renditions)
        if (value.poster != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.poster)
        if (value.aspect_ratio != "") ProtoAdapter.STRING.encodeWithTag(writer, 5,
            value.aspect_ratio)
        if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.height)
        if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.width)
        if (value.position != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.position)
        if (value.type != PostMediaType.POST_MEDIA_TYPE_UNSPECIFIED) PostMediaType.ADAPTER.encodeWithTag(writer,
            1, value.type)
      }

      override fun decode(reader: ProtoReader): PostMedia {
        // An absent tag leaves its local null, and the constructor call below substitutes the
        // default, while a tag that appears twice keeps its last value.
        var type: PostMediaType? = null
        var position: Int? = null
        var width: Int? = null
        var height: Int? = null
        var aspect_ratio: String? = null
        var poster: String? = null
        // Each occurrence of tag 7 appends one rendition, so renditions keep their wire order.
        val renditions = mutableListOf<PostMediaRendition>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If the number matches no known constant, type stays null and becomes UNSPECIFIED,
            // and the raw number is kept as an unknown varint for field 1 so that re-encoding
            // still writes it.
            1 -> try {
              type = PostMediaType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are preserved as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> position = ProtoAdapter.INT32.decode(reader)
            3 -> width = ProtoAdapter.INT32.decode(reader)
            4 -> height = ProtoAdapter.INT32.decode(reader)
            5 -> aspect_ratio = ProtoAdapter.STRING.decode(reader)
            6 -> poster = ProtoAdapter.STRING.decode(reader)
            7 -> renditions.add(PostMediaRendition.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return PostMedia(
          type = type ?: PostMediaType.POST_MEDIA_TYPE_UNSPECIFIED,
          position = position ?: 0,
          width = width ?: 0,
          height = height ?: 0,
          aspect_ratio = aspect_ratio ?: "",
          poster = poster ?: "",
          renditions = renditions,
          unknownFields = unknownFields
        )
      }

      // No field of this message is marked for redaction. Renditions are redacted by their own
      // adapter, and unknown fields are dropped.
      override fun redact(`value`: PostMedia): PostMedia = PostMedia(
        type = value.type,
        position = value.position,
        width = value.width,
        height = value.height,
        aspect_ratio = value.aspect_ratio,
        poster = value.poster,
        renditions = value.renditions.redactElements(PostMediaRendition.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
