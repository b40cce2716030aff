/*
 * Holds four boolean flags as an immutable proto3 message, encoded and decoded by the companion
 * ADAPTER under field numbers 1 to 4. Only true flags are written, each as a key byte followed by
 * a one-byte varint, so a message with every flag false encodes to its unknown fields alone.
 * decode starts every flag at false and sets only those it reads, which keeps an
 * encode-then-decode round trip stable. Unrecognized tags ride along in unknownFields until redact
 * clears them.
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

public class PostFlags(
  public val allow_download: Boolean,
  public val comment_available: Boolean,
  public val has_ai_badge: Boolean,
  public val is_adult: Boolean,
  unknownFields: ByteString,
) : Message<PostFlags, Nothing>(ADAPTER, unknownFields) {
  /**
   * Builders are not supported; to change a flag, construct a new PostFlags with the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostFlags) return false
    // Preserved unknown bytes take part in equality, so equal flags alone are not enough.
    if (unknownFields != other.unknownFields) return false
    if (allow_download != other.allow_download) return false
    if (comment_available != other.comment_available) return false
    if (has_ai_badge != other.has_ai_badge) return false
    if (is_adult != other.is_adult) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is computed once and cached in the Message hashCode slot. The 37 multiplier and
    // this field order fix its value, and it is built from the same five values that equals
    // compares.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + allow_download.hashCode()
      result = result * 37 + comment_available.hashCode()
      result = result * 37 + has_ai_badge.hashCode()
      result = result * 37 + is_adult.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * All four flags are always printed, false ones included.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """allow_download=$allow_download"""
    result += """comment_available=$comment_available"""
    result += """has_ai_badge=$has_ai_badge"""
    result += """is_adult=$is_adult"""
    return result.joinToString(prefix = "PostFlags{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostFlags> = object : ProtoAdapter<PostFlags>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostFlags::class, 
      "type.googleapis.com/clientapi.posts.v1.PostFlags", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(`value`: PostFlags): Int {
        var size = value.unknownFields.size
        // Each true flag adds 2 bytes; with allow_download and is_adult true and no unknown
        // fields, the size is 4.
        if (value.allow_download != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
            value.allow_download)
        if (value.comment_available != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2,
            value.comment_available)
        if (value.has_ai_badge != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3,
            value.has_ai_badge)
        if (value.is_adult != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.is_adult)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PostFlags) {
        if (value.allow_download != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.allow_download)
        if (value.comment_available != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.comment_available)
        if (value.has_ai_badge != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.has_ai_badge)
        if (value.is_adult != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.is_adult)
        // Unknown bytes go after the four flags, which matches what the reverse encoder produces.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: PostFlags) {
        // Flags are written from 4 down to 1 after unknownFields because ReverseProtoWriter
        // prepends, which gives flags 1 to 4 followed by the unknown bytes.
        writer.writeBytes(value.unknownFields)
        if (value.is_adult != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.is_adult)
        if (value.has_ai_badge != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.has_ai_badge)
        if (value.comment_available != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.comment_available)
        if (value.allow_download != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.allow_download)
      }

      override fun decode(reader: ProtoReader): PostFlags {
        var allow_download: Boolean = false
        var comment_available: Boolean = false
        var has_ai_badge: Boolean = false
        var is_adult: Boolean = false
        // A repeated tag leaves the last value read, and any other tag number is kept through
        // readUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> allow_download = ProtoAdapter.BOOL.decode(reader)
            2 -> comment_available = ProtoAdapter.BOOL.decode(reader)
            3 -> has_ai_badge = ProtoAdapter.BOOL.decode(reader)
            4 -> is_adult = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PostFlags(
          allow_download = allow_download,
          comment_available = comment_available,
          has_ai_badge = has_ai_badge,
          is_adult = is_adult,
          unknownFields = unknownFields
        )
      }

      // Flags pass through unchanged; only the unknown bytes are dropped.
      override fun redact(`value`: PostFlags): PostFlags = PostFlags(
        allow_download = value.allow_download,
        comment_available = value.comment_available,
        has_ai_badge = value.has_ai_badge,
        is_adult = value.is_adult,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
