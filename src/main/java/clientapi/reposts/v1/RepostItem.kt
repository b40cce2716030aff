/*
 * Describes one repost: an id string, the optional reposted Post and an optional time, plus
 * unrecognised wire bytes. The companion ADAPTER converts to and from protobuf fields 1 to 3, with
 * the time going through Wire's INSTANT adapter. It writes nothing for an empty id or for a null
 * post or time. equals, hashCode and toString read the same three values, and equals and hashCode
 * also read the unknown bytes. hashCode caches its result in the base class.
 */
package clientapi.reposts.v1

import clientapi.posts.v1.Post
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import java.time.Instant
import okio.ByteString

public class RepostItem(
  public val repost_id: String = "",
  post: Post? = null,
  public val reposted_at: Instant? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RepostItem, Nothing>(ADAPTER, unknownFields) {
  /**
   * Null means field 2 was absent on the wire, which is not the same as a present but empty Post.
   */
  public val post: Post? = post

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RepostItem) return false
    if (unknownFields != other.unknownFields) return false
    if (repost_id != other.repost_id) return false
    if (post != other.post) return false
    if (reposted_at != other.reposted_at) return false
    return true
  }

  public override fun hashCode(): Int {
    // Reads the value cached in the Message base class, where 0 means not yet computed. A null
    // post or time adds 0, so an item with only an id hashes as ((u*37+i)*37+0)*37+0, where u and
    // i are the hashes of the unknown bytes and the id.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + repost_id.hashCode()
      result = result * 37 + (post?.hashCode() ?: 0)
      result = result * 37 + (reposted_at?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The id always appears, even when empty. Post and time are listed only when set.
    result += """repost_id=${sanitize(repost_id)}"""
    if (post != null) result += """post=$post"""
    if (reposted_at != null) result += """reposted_at=$reposted_at"""
    return result.joinToString(prefix = "RepostItem{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<RepostItem> = object : ProtoAdapter<RepostItem>(
      FieldEncoding.LENGTH_DELIMITED, 
      RepostItem::class, 
      "type.googleapis.com/clientapi.reposts.v1.RepostItem", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reposts/v1/reposts.proto"
    ) {
      public override fun encodedSize(`value`: RepostItem): Int {
        var size = value.unknownFields.size
        if (value.repost_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.repost_id)
        // Post and time have no default value to compare against, so only null decides whether
        // they cost bytes.
        if (value.post != null) size += Post.ADAPTER.encodedSizeWithTag(2, value.post)
        if (value.reposted_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(3,
            value.reposted_at)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: RepostItem): Unit {
        if (value.repost_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.repost_id)
        if (value.post != null) Post.ADAPTER.encodeWithTag(writer, 2, value.post)
        if (value.reposted_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3,
            value.reposted_at)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go in descending tag order because the reverse writer prepends. The result matches
      // the forward encode byte for byte.
      public override fun encode(writer: ReverseProtoWriter, `value`: RepostItem): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.reposted_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3,
            value.reposted_at)
        if (value.post != null) Post.ADAPTER.encodeWithTag(writer, 2, value.post)
        if (value.repost_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.repost_id)
      }

      public override fun decode(reader: ProtoReader): RepostItem {
        var repost_id: String = ""
        var post: Post? = null
        var reposted_at: Instant? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> repost_id = ProtoAdapter.STRING.decode(reader)
            // A second field-2 entry replaces the earlier Post rather than merging into it.
            2 -> post = Post.ADAPTER.decode(reader)
            3 -> reposted_at = ProtoAdapter.INSTANT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RepostItem(
          repost_id = repost_id,
          post = post,
          reposted_at = reposted_at,
          unknownFields = unknownFields
        )
      }

      // Keeps the id, redacts the post and time through their own adapters when present, and drops
      // the unknown bytes.
      public override fun redact(`value`: RepostItem): RepostItem = RepostItem(
        repost_id = value.repost_id,
        post = value.post?.let(Post.ADAPTER::redact),
        reposted_at = value.reposted_at?.let(ProtoAdapter.INSTANT::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
