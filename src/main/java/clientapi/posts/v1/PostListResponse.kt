/*
 * Carries one page of Post messages, a cursor string and a has_more flag as an immutable proto3
 * message, encoded and decoded by the companion ADAPTER. Each post is written as its own field 1
 * entry through Post.ADAPTER, so decode rebuilds the list by appending one post per tag-1 entry in
 * wire order. An empty cursor and a false has_more are left off the wire and come back as the same
 * defaults. redact passes every post through Post.ADAPTER's redaction and drops the unknown bytes.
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

public class PostListResponse(
  posts: List<Post>,
  public val next_cursor: String,
  public val has_more: Boolean,
  unknownFields: ByteString,
) : Message<PostListResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * posts exposes what immutableCopyOf returns for the constructor argument, labelled "posts",
   * rather than the caller's list itself.
   */
  public val posts: List<Post> = immutableCopyOf("posts", posts)

  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostListResponse) return false
    if (unknownFields != other.unknownFields) return false
    // Lists compare element by element, so the same posts in another order make two responses
    // unequal.
    if (posts != other.posts) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + posts.hashCode()
      result = result * 37 + next_cursor.hashCode()
      result = result * 37 + has_more.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // posts is left out of the text when empty, while next_cursor and has_more always appear; the
    // cursor is run through sanitize first.
    if (posts.isNotEmpty()) result += """posts=$posts"""
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    return result.joinToString(prefix = "PostListResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostListResponse> = object : ProtoAdapter<PostListResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostListResponse::class, 
      "type.googleapis.com/clientapi.posts.v1.PostListResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(`value`: PostListResponse): Int {
        var size = value.unknownFields.size
        // The repeated adapter sums the tagged size of each post, so an empty list adds nothing.
        size += Post.ADAPTER.asRepeated().encodedSizeWithTag(1, value.posts)
        if (value.next_cursor != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(2, value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PostListResponse) {
        // Written before fields 2 and 3 so that posts come first on the wire, which is also the
        // order the reverse encoder produces.
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: PostListResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.next_cursor)
        // Posts are written last here because ReverseProtoWriter prepends, and that puts them
        // first in the output.
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
      }

      override fun decode(reader: ProtoReader): PostListResponse {
        val posts = mutableListOf<Post>()
        var next_cursor: String = ""
        var has_more: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 field decodes one full post and appends it, preserving order; the mutable
            // list goes to the constructor once reading ends.
            1 -> posts.add(Post.ADAPTER.decode(reader))
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PostListResponse(
          posts = posts,
          next_cursor = next_cursor,
          has_more = has_more,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: PostListResponse): PostListResponse = PostListResponse(
        posts = value.posts.redactElements(Post.ADAPTER),
        next_cursor = value.next_cursor,
        has_more = value.has_more,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
