/*
 * Describes one post (id, author, text, hashtags, media, creation time and nested counter, viewer,
 * flag and ad messages) and converts it to and from proto3 bytes. The companion ADAPTER computes
 * size, encodes forward or in reverse, decodes and redacts, and each nested message goes through
 * its own adapter, so this class's size and bytes depend on theirs. The two strings are left off
 * the wire when empty, and the nested values when null. HomeFeedResponse carries a list of these
 * under its tag 1.
 */
package clientapi.posts.v1

import clientapi.common.v1.User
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
import java.time.Instant
import okio.ByteString

/**
 * The strings use proto3 defaults, while author, created_at and the four nested messages are
 * nullable, null meaning absent on the wire; unknownFields keeps bytes of unread tags so
 * re-encoding passes them on.
 */
class Post(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  val id: String,
  @field:WireField(
    tag = 2,
    adapter = "clientapi.common.v1.User#ADAPTER",
  )
  @JvmField
  val author: User?,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  val description: String,
  hashtags: List<String>,
  medias: List<PostMedia>,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
  )
  @JvmField
  val created_at: Instant?,
  @field:WireField(
    tag = 7,
    adapter = "clientapi.posts.v1.PostCounters#ADAPTER",
  )
  @JvmField
  val counters: PostCounters?,
  @field:WireField(
    tag = 8,
    adapter = "clientapi.posts.v1.PostViewerState#ADAPTER",
  )
  @JvmField
  val viewer: PostViewerState?,
  @field:WireField(
    tag = 9,
    adapter = "clientapi.posts.v1.PostFlags#ADAPTER",
  )
  @JvmField
  val flags: PostFlags?,
  @field:WireField(
    tag = 10,
    adapter = "clientapi.posts.v1.TargetAd#ADAPTER",
  )
  @JvmField
  val target_ad: TargetAd?,
  unknownFields: ByteString,
) : Message<Post, Nothing>(ADAPTER, unknownFields) {
  /**
   * Tag 4 is a repeated string: each hashtag is written as a separate tagged entry, and decode
   * appends one per occurrence, keeping order and duplicates.
   */
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
  )
  /**
   * Stored as an immutable copy, so edits to the caller's list don't reach this message.
   */
  @JvmField
  val hashtags: List<String> = immutableCopyOf("hashtags", hashtags)

  /**
   * Tag 5 holds each media item as its own length-delimited PostMedia entry.
   */
  @field:WireField(
    tag = 5,
    adapter = "clientapi.posts.v1.PostMedia#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  @JvmField
  val medias: List<PostMedia> = immutableCopyOf("medias", medias)

  // Builders aren't generated for this message.
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Post) return false
    // Unknown bytes are compared first, so two posts that match on every known field still differ
    // if they kept different unknown tags.
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (author != other.author) return false
    if (description != other.description) return false
    if (hashtags != other.hashtags) return false
    if (medias != other.medias) return false
    if (created_at != other.created_at) return false
    if (counters != other.counters) return false
    if (viewer != other.viewer) return false
    if (flags != other.flags) return false
    if (target_ad != other.target_ad) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // Computed once and cached in the inherited hashCode field; 0 means not yet computed, so a
    // hash that truly equals 0 is recomputed each call with the same result.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + id.hashCode()
      // A null value adds 0, so a null author and an author hashing to 0 give the same step: a
      // running value of 5 becomes 5 * 37 + 0 = 185.
      result = result * 37 + (author?.hashCode() ?: 0)
      result = result * 37 + description.hashCode()
      result = result * 37 + hashtags.hashCode()
      result = result * 37 + medias.hashCode()
      result = result * 37 + (created_at?.hashCode() ?: 0)
      result = result * 37 + (counters?.hashCode() ?: 0)
      result = result * 37 + (viewer?.hashCode() ?: 0)
      result = result * 37 + (flags?.hashCode() ?: 0)
      result = result * 37 + (target_ad?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // id and description always print, sanitized, even when empty; lists print only when non-empty
    // and nullable fields only when set.
    result += """id=${sanitize(id)}"""
    if (author != null) result += """author=$author"""
    result += """description=${sanitize(description)}"""
    if (hashtags.isNotEmpty()) result += """hashtags=${sanitize(hashtags)}"""
    if (medias.isNotEmpty()) result += """medias=$medias"""
    if (created_at != null) result += """created_at=$created_at"""
    if (counters != null) result += """counters=$counters"""
    if (viewer != null) result += """viewer=$viewer"""
    if (flags != null) result += """flags=$flags"""
    if (target_ad != null) result += """target_ad=$target_ad"""
    return result.joinToString(prefix = "Post{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Post> = object : ProtoAdapter<Post>(
      FieldEncoding.LENGTH_DELIMITED, 
      Post::class, 
      "type.googleapis.com/clientapi.posts.v1.Post", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      // Sums the bytes encode will write: retained unknown bytes plus each present field with its
      // key; for example, id "p1" adds 4 (one key byte, one length byte, two content bytes), while
      // an empty id adds 0.
      override fun encodedSize(value: Post): Int {
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.author != null) size += User.ADAPTER.encodedSizeWithTag(2, value.author)
        if (value.description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.description)
        // An empty repeated list adds 0, since asRepeated writes one entry per element.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(4, value.hashtags)
        size += PostMedia.ADAPTER.asRepeated().encodedSizeWithTag(5, value.medias)
        // ProtoAdapter.INSTANT encodes the time as a google.protobuf.Timestamp message; null adds
        // nothing.
        if (value.created_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(6, value.created_at)
        if (value.counters != null) size += PostCounters.ADAPTER.encodedSizeWithTag(7, value.counters)
        if (value.viewer != null) size += PostViewerState.ADAPTER.encodedSizeWithTag(8, value.viewer)
        if (value.flags != null) size += PostFlags.ADAPTER.encodedSizeWithTag(9, value.flags)
        if (value.target_ad != null) size += TargetAd.ADAPTER.encodedSizeWithTag(10, value.target_ad)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Post) {
        // Fields go out in ascending tag order, with unknown bytes written last, after tag 10.
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.author != null) User.ADAPTER.encodeWithTag(writer, 2, value.author)
        if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.description)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.hashtags)
        PostMedia.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.medias)
        if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 6, value.created_at)
        if (value.counters != null) PostCounters.ADAPTER.encodeWithTag(writer, 7, value.counters)
        if (value.viewer != null) PostViewerState.ADAPTER.encodeWithTag(writer, 8, value.viewer)
        if (value.flags != null) PostFlags.ADAPTER.encodeWithTag(writer, 9, value.flags)
        if (value.target_ad != null) TargetAd.ADAPTER.encodeWithTag(writer, 10, value.target_ad)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: Post) {
        // ReverseProtoWriter builds its output from the end, so this walks tags 10 down to 1 after
        // the unknown bytes; the final bytes match the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.target_ad != null) TargetAd.ADAPTER.encodeWithTag(writer, 10, value.target_ad)
        if (value.flags != null) PostFlags.ADAPTER.encodeWithTag(writer, 9, value.flags)
        if (value.viewer != null) PostViewerState.ADAPTER.encodeWithTag(writer, 8, value.viewer)
        if (value.counters != null) PostCounters.ADAPTER.encodeWithTag(writer, 7, value.counters)
        if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 6, value.created_at)
        PostMedia.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.medias)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.hashtags)
        if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.description)
        if (value.author != null) User.ADAPTER.encodeWithTag(writer, 2, value.author)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      override fun decode(reader: ProtoReader): Post {
        // Every local starts at its default (empty string, empty list or null), so a field missing
        // from the input stays that way in the result.
        var id: String = ""
        var author: User? = null
        var description: String = ""
        val hashtags = mutableListOf<String>()
        val medias = mutableListOf<PostMedia>()
        var created_at: Instant? = null
        var counters: PostCounters? = null
        var viewer: PostViewerState? = null
        var flags: PostFlags? = null
        var target_ad: TargetAd? = null
        // forEachTag reads tags until the message ends and returns the bytes readUnknownField
        // collected for tags other than 1 to 10.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            // A nested message seen twice is replaced by the later one here, not merged; the same
            // last-wins rule holds for id, description and created_at.
            2 -> author = User.ADAPTER.decode(reader)
            3 -> description = ProtoAdapter.STRING.decode(reader)
            // Repeated tags append, so hashtags and medias keep every occurrence in input order.
            4 -> hashtags.add(ProtoAdapter.STRING.decode(reader))
            5 -> medias.add(PostMedia.ADAPTER.decode(reader))
            6 -> created_at = ProtoAdapter.INSTANT.decode(reader)
            7 -> counters = PostCounters.ADAPTER.decode(reader)
            8 -> viewer = PostViewerState.ADAPTER.decode(reader)
            9 -> flags = PostFlags.ADAPTER.decode(reader)
            10 -> target_ad = TargetAd.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The constructor copies hashtags and medias, so the mutable lists built above aren't
        // shared.
        return Post(
          id = id,
          author = author,
          description = description,
          hashtags = hashtags,
          medias = medias,
          created_at = created_at,
          counters = counters,
          viewer = viewer,
          flags = flags,
          target_ad = target_ad,
          unknownFields = unknownFields
        )
      }

      // Returns a copy with each nested message and the timestamp run through its own adapter's
      // redact and the unknown bytes dropped; id, description and hashtags stay as they are.
      override fun redact(value: Post): Post = Post(
        id = value.id,
        author = value.author?.let(User.ADAPTER::redact),
        description = value.description,
        hashtags = value.hashtags,
        medias = value.medias.redactElements(PostMedia.ADAPTER),
        created_at = value.created_at?.let(ProtoAdapter.INSTANT::redact),
        counters = value.counters?.let(PostCounters.ADAPTER::redact),
        viewer = value.viewer?.let(PostViewerState.ADAPTER::redact),
        flags = value.flags?.let(PostFlags.ADAPTER::redact),
        target_ad = value.target_ad?.let(TargetAd.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
