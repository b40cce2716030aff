/*
 * Wraps an optional Post as field 1 of a proto3 message, with a Wire adapter that passes that
 * field to Post.ADAPTER and keeps any unknown tags. A missing post stays null rather than becoming
 * a default instance, and every method here handles that null.
 */
package clientapi.posts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class PostResponse(
  public val post: Post?,
  unknownFields: ByteString,
) : Message<PostResponse, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (post != other.post) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null post adds 0 to the hash, so equal responses without a post still hash alike.
      result = result * 37 + (post?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A response with no post prints as PostResponse{}.
    if (post != null) result += """post=$post"""
    return result.joinToString(prefix = "PostResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostResponse> = object : ProtoAdapter<PostResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostResponse::class, 
      "type.googleapis.com/clientapi.posts.v1.PostResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(`value`: PostResponse): Int {
        var size = value.unknownFields.size
        // For a null post, encodedSizeWithTag gives 0 and encodeWithTag writes nothing, so no
        // presence check is needed here.
        size += Post.ADAPTER.encodedSizeWithTag(1, value.post)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PostResponse) {
        Post.ADAPTER.encodeWithTag(writer, 1, value.post)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: PostResponse) {
        writer.writeBytes(value.unknownFields)
        Post.ADAPTER.encodeWithTag(writer, 1, value.post)
      }

      override fun decode(reader: ProtoReader): PostResponse {
        var post: Post? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A later occurrence of tag 1 replaces an earlier post whole, and the two are not
            // merged.
            1 -> post = Post.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PostResponse(
          post = post,
          unknownFields = unknownFields
        )
      }

      // Redacts the post through Post.ADAPTER only when one is present, and drops unknown fields.
      override fun redact(`value`: PostResponse): PostResponse = PostResponse(
        post = value.post?.let(Post.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
