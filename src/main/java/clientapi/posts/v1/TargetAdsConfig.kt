/*
 * Holds four Int settings as an immutable proto3 message and converts it to and from wire bytes
 * through the ADAPTER in its companion. encodedSize, both encode methods and decode use the same
 * field numbers 1 to 4. A field equal to 0 is left off the wire and read back as 0, so zero and
 * absent cannot be told apart. Bytes under unrecognised tags are kept in unknownFields, written
 * after the known fields and counted in equality and hashing.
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

class TargetAdsConfig(
  @JvmField
  val ttl_ms: Int,
  @JvmField
  val after_posts: Int,
  @JvmField
  val no_ads_start_hour: Int,
  @JvmField
  val no_ads_end_hour: Int,
  unknownFields: ByteString,
) : Message<TargetAdsConfig, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  @Deprecated(message = "Builders are not supported", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  /**
   * Equality covers unknownFields too, so two configs with the same four values but different
   * retained unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TargetAdsConfig) return false
    if (unknownFields != other.unknownFields) return false
    if (ttl_ms != other.ttl_ms) return false
    if (after_posts != other.after_posts) return false
    if (no_ads_start_hour != other.no_ads_start_hour) return false
    if (no_ads_end_hour != other.no_ads_end_hour) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not yet computed; values
   * whose hash really is 0 are therefore recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ttl_ms
      result = result * 37 + after_posts
      result = result * 37 + no_ads_start_hour
      result = result * 37 + no_ads_end_hour
      hashCode = result
    }
    return result
  }

  /**
   * All four fields are printed even when 0, e.g. TargetAdsConfig{ttl_ms=0, after_posts=0,
   * no_ads_start_hour=0, no_ads_end_hour=0}; unknownFields are never shown.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """ttl_ms=$ttl_ms"""
    result += """after_posts=$after_posts"""
    result += """no_ads_start_hour=$no_ads_start_hour"""
    result += """no_ads_end_hour=$no_ads_end_hour"""
    return result.joinToString(prefix = "TargetAdsConfig{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TargetAdsConfig> = object : ProtoAdapter<TargetAdsConfig>(
      FieldEncoding.LENGTH_DELIMITED, 
      TargetAdsConfig::class, 
      "type.googleapis.com/clientapi.posts.v1.TargetAdsConfig", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      // Must match encode byte for byte: ttl_ms = 300 takes one key byte plus a two-byte varint,
      // so 3 bytes, while a 0 field adds nothing.
      override fun encodedSize(value: TargetAdsConfig): Int {
        var size = value.unknownFields.size
        // ttl_ms and after_posts use uint32 while the two hour fields use int32; changing a type
        // here needs the same change in both encode methods and decode.
        if (value.ttl_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.ttl_ms)
        if (value.after_posts != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.after_posts)
        if (value.no_ads_start_hour != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.no_ads_start_hour)
        if (value.no_ads_end_hour != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.no_ads_end_hour)
        return size
      }

      override fun encode(writer: ProtoWriter, value: TargetAdsConfig) {
        if (value.ttl_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.ttl_ms)
        if (value.after_posts != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.after_posts)
        if (value.no_ads_start_hour != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.no_ads_start_hour)
        if (value.no_ads_end_hour != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.no_ads_end_hour)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so unknownFields go first and fields run
      // last to first, giving the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: TargetAdsConfig) {
        writer.writeBytes(value.unknownFields)
        if (value.no_ads_end_hour != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.no_ads_end_hour)
        if (value.no_ads_start_hour != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.no_ads_start_hour)
        if (value.after_posts != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.after_posts)
        if (value.ttl_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.ttl_ms)
      }

      override fun decode(reader: ProtoReader): TargetAdsConfig {
        var ttl_ms: Int = 0
        var after_posts: Int = 0
        var no_ads_start_hour: Int = 0
        var no_ads_end_hour: Int = 0
        // forEachTag runs the block once per tag in input order and returns the bytes of every tag
        // passed to readUnknownField; a repeated known tag overwrites the earlier value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> ttl_ms = ProtoAdapter.UINT32.decode(reader)
            2 -> after_posts = ProtoAdapter.UINT32.decode(reader)
            3 -> no_ads_start_hour = ProtoAdapter.INT32.decode(reader)
            4 -> no_ads_end_hour = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TargetAdsConfig(
          ttl_ms = ttl_ms,
          after_posts = after_posts,
          no_ads_start_hour = no_ads_start_hour,
          no_ads_end_hour = no_ads_end_hour,
          unknownFields = unknownFields
        )
      }

      // No field is treated as sensitive, so the four values are copied unchanged and only the
      // retained unknown bytes are dropped.
      override fun redact(value: TargetAdsConfig): TargetAdsConfig = TargetAdsConfig(
        ttl_ms = value.ttl_ms,
        after_posts = value.after_posts,
        no_ads_start_hour = value.no_ads_start_hour,
        no_ads_end_hour = value.no_ads_end_hour,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
