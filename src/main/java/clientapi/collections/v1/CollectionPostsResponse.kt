/*
 * Models one page of posts with a continuation cursor and a flag for whether more follow. The
 * companion ADAPTER handles the proto3 form: posts are repeated field 1, next_cursor is field 2
 * and has_more is field 3. The cursor and flag are left out when they hold their defaults. Fields
 * read under other tags are kept in unknownFields and written after the known ones, so decoding
 * and re-encoding keeps them. equals, hashCode and toString all cover the three fields.
 */
package clientapi.collections.v1

import clientapi.posts.v1.Post
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class CollectionPostsResponse(
  posts: List<Post>,
  public val next_cursor: String,
  public val has_more: Boolean,
  unknownFields: ByteString,
) : Message<CollectionPostsResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The list is copied into an unmodifiable list, so later changes to the caller's list do not
   * reach this message.
   */
  public val posts: List<Post> = immutableCopyOf("posts", posts)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  override public fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CollectionPostsResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (posts != other.posts) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    return true
  }

  override public fun hashCode(): Int {
    // The hash is cached in the base class field, and 0 there means not yet computed, so a value
    // whose real hash is 0 is worked out again on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + posts.hashCode()
      result = result * 37 + next_cursor.hashCode()
      result = result * 37 + has_more.hashCode()
      super.hashCode = result
    }
    return result
  }

  override public fun toString(): String {
    val result = mutableListOf<String>()
    // An empty posts list is left out of the text, while the cursor (passed through sanitize) and
    // the flag always appear.
    if (posts.isNotEmpty()) result += """posts=$posts"""
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    return result.joinToString(prefix = "CollectionPostsResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<CollectionPostsResponse> = object :
        ProtoAdapter<CollectionPostsResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      CollectionPostsResponse::class, 
      "type.googleapis.com/clientapi.collections.v1.CollectionPostsResponse", 
      PROTO_3, 
      null, 
      "clientapi/collections/v1/collections.proto"
    ) {
      override fun encodedSize(`value`: CollectionPostsResponse): Int {
        var size = value.unknownFields.size
        size += Post.ADAPTER.asRepeated().encodedSizeWithTag(1, value.posts)
        // Proto3 defaults are skipped: an empty cursor or a false flag adds no bytes, as in
        // encode. A page with no posts, an empty cursor and has_more false therefore sizes to just
        // its unknown bytes.
        if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: CollectionPostsResponse) {
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: CollectionPostsResponse) {
        // The reverse writer fills its buffer from the back, so fields go in descending order. The
        // output then reads 1, 2, 3 with the unknown bytes last, the same layout as the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
      }

      override fun decode(reader: ProtoReader): CollectionPostsResponse {
        var posts: MutableList<Post>? = null
        var next_cursor: String = ""
        var has_more: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 entry decodes one Post and appends it, which keeps wire order. The list
            // is created only when the first post arrives.
            1 -> posts = (posts ?: mutableListOf())
            .apply { add(Post.ADAPTER.decode(reader)) }
            // A repeated tag 2 or 3 overwrites the earlier value, so the last one read wins.
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CollectionPostsResponse(
          posts = posts.orEmpty(),
          next_cursor = next_cursor,
          has_more = has_more,
          unknownFields = unknownFields
        )
      }

      // Each post is redacted through Post.ADAPTER and the unknown bytes are dropped, while the
      // cursor and flag are copied unchanged.
      override fun redact(`value`: CollectionPostsResponse): CollectionPostsResponse = CollectionPostsResponse(
        posts = value.posts.redactElements(Post.ADAPTER),
        next_cursor = value.next_cursor,
        has_more = value.has_more,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
