/*
 * Pairs a string id with an ordered list of PostMedia messages as one proto3 message, whose Wire
 * adapter writes the id as field 1 and each media as a repeated field 2. The bytes of every media
 * entry come from PostMedia.ADAPTER, so a change in how PostMedia sizes or writes itself flows up
 * here. Unknown tags are kept on read and written back after the known fields.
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

public class PostPreview(
  public val id: String,
  medias: List<PostMedia>,
  unknownFields: ByteString,
) : Message<PostPreview, Nothing>(ADAPTER, unknownFields) {
  public val medias: List<PostMedia> = immutableCopyOf("medias", medias)

  /**
   * There is no builder, so this always throws, and copies are made through the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostPreview) return false
    // Preserved unknown bytes take part in equality, just as they do in hashCode.
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (medias != other.medias) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + id.hashCode()
      result = result * 37 + medias.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """id=${sanitize(id)}"""
    // An empty list is left out, so a preview with no media prints only its sanitized id.
    if (medias.isNotEmpty()) result += """medias=$medias"""
    return result.joinToString(prefix = "PostPreview{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostPreview> = object : ProtoAdapter<PostPreview>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostPreview::class, 
      "type.googleapis.com/clientapi.posts.v1.PostPreview", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(`value`: PostPreview): Int {
        var size = value.unknownFields.size
        // An empty id adds nothing; an id of "abc" adds 5 bytes, made up of one key byte, one
        // length byte and three characters.
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        // Each media costs a key, a length prefix and PostMedia's encoded size, and an empty list
        // adds 0.
        size += PostMedia.ADAPTER.asRepeated().encodedSizeWithTag(2, value.medias)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PostPreview) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        PostMedia.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.medias)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: PostPreview) {
        writer.writeBytes(value.unknownFields)
        PostMedia.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.medias)
        // The id is written after the medias because this writer works from the end, so the output
        // still reads id, medias, unknown fields.
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      override fun decode(reader: ProtoReader): PostPreview {
        var id: String? = null
        val medias = mutableListOf<PostMedia>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 repeats, the last value wins; each tag 2 appends, keeping the wire order of
            // the media.
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> medias.add(PostMedia.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return PostPreview(
          id = id ?: "",
          medias = medias,
          unknownFields = unknownFields
        )
      }

      // Media entries are redacted by their own adapter, and unknown fields are dropped.
      override fun redact(`value`: PostPreview): PostPreview = PostPreview(
        id = value.id,
        medias = value.medias.redactElements(PostMedia.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
