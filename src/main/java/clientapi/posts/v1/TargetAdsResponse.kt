/*
 * Pairs a list of Post messages with an optional TargetAdsConfig in one proto3 message and moves
 * it to and from the wire through its companion ADAPTER, which hands each post and the config to
 * their own adapters. Posts go under field 1, one tagged entry per post in list order, and the
 * config under field 2. A null config and an empty list write nothing. Unrecognised tags are kept
 * in unknownFields and written after the known fields.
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
import okio.ByteString

class TargetAdsResponse(
  posts: List<Post>,
  @JvmField
  val config: TargetAdsConfig?,
  unknownFields: ByteString,
) : Message<TargetAdsResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Stored through immutableCopyOf, so later changes to the list the caller passed in do not show
   * through this field.
   */
  @JvmField
  val posts: List<Post> = immutableCopyOf("posts", posts)

  // Builders are not generated for this message.
  @Deprecated(message = "Builders are not supported", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TargetAdsResponse) return false
    // Unknown bytes, the posts lists element by element, and the configs must all match for two
    // responses to be equal.
    if (unknownFields != other.unknownFields) return false
    if (posts != other.posts) return false
    if (config != other.config) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field with 0 meaning not yet computed; a null config
   * contributes 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + posts.hashCode()
      result = result * 37 + (config?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty posts and a null config are left out, so a response with neither prints as
    // TargetAdsResponse{}.
    if (posts.isNotEmpty()) result += """posts=$posts"""
    if (config != null) result += """config=$config"""
    return result.joinToString(prefix = "TargetAdsResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TargetAdsResponse> = object : ProtoAdapter<TargetAdsResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      TargetAdsResponse::class, 
      "type.googleapis.com/clientapi.posts.v1.TargetAdsResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(value: TargetAdsResponse): Int {
        var size = value.unknownFields.size
        // Both sizes are 0 when posts is empty and config is null, so such a response with no
        // unknown fields encodes to zero bytes.
        size += Post.ADAPTER.asRepeated().encodedSizeWithTag(1, value.posts)
        size += TargetAdsConfig.ADAPTER.encodedSizeWithTag(2, value.config)
        return size
      }

      override fun encode(writer: ProtoWriter, value: TargetAdsResponse) {
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
        TargetAdsConfig.ADAPTER.encodeWithTag(writer, 2, value.config)
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front for the reverse writer: unknown bytes, then config, then posts,
      // which reads out as posts, config, unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: TargetAdsResponse) {
        writer.writeBytes(value.unknownFields)
        TargetAdsConfig.ADAPTER.encodeWithTag(writer, 2, value.config)
        Post.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.posts)
      }

      override fun decode(reader: ProtoReader): TargetAdsResponse {
        val posts = mutableListOf<Post>()
        var config: TargetAdsConfig? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each field-1 entry appends one post, so wire order is kept; a second field-2 entry
            // replaces the earlier config instead of merging with it.
            1 -> posts.add(Post.ADAPTER.decode(reader))
            2 -> config = TargetAdsConfig.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TargetAdsResponse(
          posts = posts,
          config = config,
          unknownFields = unknownFields
        )
      }

      // Each post, and the config if present, is redacted by its own adapter, and the retained
      // unknown bytes are dropped.
      override fun redact(value: TargetAdsResponse): TargetAdsResponse = TargetAdsResponse(
        posts = value.posts.redactElements(Post.ADAPTER),
        config = value.config?.let(TargetAdsConfig.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
