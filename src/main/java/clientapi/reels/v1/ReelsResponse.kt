/*
 * Holds one page of reels: a list of Post messages, a degraded flag, two strings and a list of
 * int32 page positions, plus any wire bytes the decoder did not recognise. The companion ADAPTER
 * is the route to and from protobuf bytes. Its encodedSize, both encode methods and decode must
 * agree on field numbers 1 to 5 and on skipping default values. equals, hashCode and toString read
 * the same values, and hashCode caches its result in the Message base class.
 */
package clientapi.reels.v1

import clientapi.posts.v1.Post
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

public class ReelsResponse(
  posts: List<Post> = emptyList(),
  public val degraded: Boolean = false,
  public val request_id: String = "",
  public val feed_version: String = "",
  page_positions: List<Int> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ReelsResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Both list arguments pass through immutableCopyOf under their field names, and the class and
   * adapter read these properties rather than the constructor parameters.
   */
  public val posts: List<Post> = immutableCopyOf("posts", posts)

  public val page_positions: List<Int> = immutableCopyOf("page_positions", page_positions)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, and the HIDDEN level keeps Kotlin callers from reaching it, so new values come
   * from the constructor or ADAPTER.decode.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ReelsResponse) return false
    // Unknown bytes count toward equality, so two responses with the same known values but
    // different extra wire bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (posts != other.posts) return false
    if (degraded != other.degraded) return false
    if (request_id != other.request_id) return false
    if (feed_version != other.feed_version) return false
    if (page_positions != other.page_positions) return false
    return true
  }

  public override fun hashCode(): Int {
    // A stored 0 means not yet computed, so a hash that really is 0 is recomputed on every call.
    // Each step folds in one more field, e.g. a running value of 2 and a next hash of 5 give
    // 2*37+5 = 79.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + posts.hashCode()
      result = result * 37 + degraded.hashCode()
      result = result * 37 + request_id.hashCode()
      result = result * 37 + feed_version.hashCode()
      result = result * 37 + page_positions.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty lists are left out, but the flag and both strings always appear, with the strings
    // passed through sanitize.
    if (posts.isNotEmpty()) result += """posts=$posts"""
    result += """degraded=$degraded"""
    result += """request_id=${sanitize(request_id)}"""
    result += """feed_version=${sanitize(feed_version)}"""
    if (page_positions.isNotEmpty()) result += """page_positions=$page_positions"""
    return result.joinToString(prefix = "ReelsResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<ReelsResponse> = object : ProtoAdapter<ReelsResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ReelsResponse::class, 
      "type.googleapis.com/clientapi.reels.v1.ReelsResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reels/v1/reels.proto"
    ) {
      // Must skip exactly the fields that encode skips, or a length prefix written by an enclosing
      // message would disagree with the bytes actually emitted.
      public override fun encodedSize(`value`: ReelsResponse): Int {
        var size = value.unknownFields.size
        size += Post.ADAPTER.asRepeated().encodedSizeWithTag(1, value.posts)
        // Proto3 defaults (false, empty string, empty list) cost no bytes, and a missing field
        // decodes back to the same default.
        if (value.degraded) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.degraded)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.request_id)
        if (value.feed_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.feed_version)
        // Packed form: one tag and one length, then the varints back to back. An empty list adds
        // nothing.
        size += ProtoAdapter.INT32.asPacked().encodedSizeWithTag(5, value.page_positions)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: ReelsResponse): Unit {
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
        if (value.degraded) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.degraded)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.request_id)
        if (value.feed_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.feed_version)
        ProtoAdapter.INT32.asPacked().encodeWithTag(writer, 5, value.page_positions)
        // Unknown bytes follow the known fields, so content from a newer schema survives a decode
        // and re-encode.
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: ReelsResponse): Unit {
        // The reverse writer fills its output from the end, so fields are written here in
        // descending order to give the same bytes as the forward encode.
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.INT32.asPacked().encodeWithTag(writer, 5, value.page_positions)
        if (value.feed_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.feed_version)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.request_id)
        if (value.degraded) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.degraded)
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
      }

      public override fun decode(reader: ProtoReader): ReelsResponse {
        var degraded: Boolean = false
        var request_id: String = ""
        var feed_version: String = ""
        val posts = mutableListOf<Post>()
        // Stays null until the first field-5 value, so a response without positions allocates
        // nothing and ends up with emptyList().
        var page_positions: MutableList<Int>? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each field-1 entry appends one Post, so posts keep their wire order and are never
            // replaced. Singular fields below simply take the last value seen.
            1 -> posts.add(Post.ADAPTER.decode(reader))
            2 -> degraded = ProtoAdapter.BOOL.decode(reader)
            3 -> request_id = ProtoAdapter.STRING.decode(reader)
            4 -> feed_version = ProtoAdapter.STRING.decode(reader)
            5 -> {
              if (page_positions == null) {
                // An int32 takes at least one byte, so this bounds the element count.
                val initialCapacity = (reader.nextFieldMinLengthInBytes() / 1)
                    .coerceAtMost(Int.MAX_VALUE.toLong())
                    .toInt()
                page_positions = ArrayList(initialCapacity)
              }
              page_positions!!.add(ProtoAdapter.INT32.decode(reader))
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return ReelsResponse(
          posts = posts,
          degraded = degraded,
          request_id = request_id,
          feed_version = feed_version,
          page_positions = page_positions ?: emptyList(),
          unknownFields = unknownFields
        )
      }

      // Redacts each post through Post.ADAPTER, keeps the other fields as they are and drops the
      // unknown bytes.
      public override fun redact(`value`: ReelsResponse): ReelsResponse = ReelsResponse(
        posts = value.posts.redactElements(Post.ADAPTER),
        degraded = value.degraded,
        request_id = value.request_id,
        feed_version = value.feed_version,
        page_positions = value.page_positions,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
