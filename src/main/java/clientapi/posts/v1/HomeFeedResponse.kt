/*
 * Holds one page of posts with a paging cursor and two end-of-feed flags, and converts it to and
 * from proto3 bytes. The companion ADAPTER does all the byte work: size, both encode paths and
 * decode handle tags 1 to 4 plus retained unknown bytes, and redact copies the message with its
 * posts redacted. Each post goes through Post.ADAPTER, so Post's fields shape these bytes too.
 */
package clientapi.posts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * unknownFields keeps the bytes of tags this class doesn't read, so re-encoding passes them on.
 */
class HomeFeedResponse(
  posts: List<Post>,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  val next_cursor: String,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  val has_more: Boolean,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  val all_caught_up: Boolean,
  unknownFields: ByteString,
) : Message<HomeFeedResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Repeated tag 1: each element is written as its own tagged Post, and decode appends one element
   * per occurrence.
   */
  @field:WireField(
    tag = 1,
    adapter = "clientapi.posts.v1.Post#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  /**
   * immutableCopyOf stores an immutable copy, so later changes to the caller's list don't show
   * here.
   */
  @JvmField
  val posts: List<Post> = immutableCopyOf("posts", posts)

  // Builders aren't generated for this message.
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is HomeFeedResponse) return false
    // Retained unknown bytes count too, so matching known fields alone don't make two responses
    // equal.
    if (unknownFields != other.unknownFields) return false
    if (posts != other.posts) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    if (all_caught_up != other.all_caught_up) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // Zero means not yet computed; a hash that really comes out as 0 is just recomputed on each
    // call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + posts.hashCode()
      result = result * 37 + next_cursor.hashCode()
      result = result * 37 + has_more.hashCode()
      result = result * 37 + all_caught_up.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty posts list is skipped, but the cursor and both flags always print, even at their
    // defaults.
    if (posts.isNotEmpty()) result += """posts=$posts"""
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    result += """all_caught_up=$all_caught_up"""
    return result.joinToString(prefix = "HomeFeedResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<HomeFeedResponse> = object :
        ProtoAdapter<HomeFeedResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      HomeFeedResponse::class, 
      "type.googleapis.com/clientapi.posts.v1.HomeFeedResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(value: HomeFeedResponse): Int {
        var size = value.unknownFields.size
        size += Post.ADAPTER.asRepeated().encodedSizeWithTag(1, value.posts)
        // Fields at their proto3 defaults add nothing; has_more = true adds 2 bytes (key plus
        // value), and next_cursor "abc" adds 5 (key, length, three bytes).
        if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        if (value.all_caught_up != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.all_caught_up)
        return size
      }

      override fun encode(writer: ProtoWriter, value: HomeFeedResponse) {
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.all_caught_up != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.all_caught_up)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: HomeFeedResponse) {
        // ReverseProtoWriter fills its buffer from the end, so the steps run in reverse to yield
        // the same bytes as the forward encode: tag 1 first, unknown bytes last.
        writer.writeBytes(value.unknownFields)
        if (value.all_caught_up != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.all_caught_up)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
      }

      override fun decode(reader: ProtoReader): HomeFeedResponse {
        // Locals start at the proto3 defaults, so fields absent from the input keep them.
        val posts = mutableListOf<Post>()
        var next_cursor: String = ""
        var has_more: Boolean = false
        var all_caught_up: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated Post tag appends, but a repeated scalar tag overwrites, so the last
            // cursor or flag value seen wins.
            1 -> posts.add(Post.ADAPTER.decode(reader))
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            4 -> all_caught_up = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return HomeFeedResponse(
          posts = posts,
          next_cursor = next_cursor,
          has_more = has_more,
          all_caught_up = all_caught_up,
          unknownFields = unknownFields
        )
      }

      // Keeps the cursor and flags, redacts each post through Post.ADAPTER and drops unknown
      // bytes.
      override fun redact(value: HomeFeedResponse): HomeFeedResponse = HomeFeedResponse(
        posts = value.posts.redactElements(Post.ADAPTER),
        next_cursor = value.next_cursor,
        has_more = value.has_more,
        all_caught_up = value.all_caught_up,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
