/*
 * Defines an immutable proto3 avatar message with four string fields, plus the Wire adapter that
 * sizes, encodes and decodes it. original, large and small follow proto3 default rules: an empty
 * string is never written, and an absent tag decodes back to an empty string. blur instead tracks
 * presence. Null means absent and is skipped, while any non-null string, even an empty one, is
 * written and read back as non-null. Unrecognized tags are kept in unknownFields and written out
 * again after the known fields.
 */
package clientapi.common.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Avatar holds the original, large, small and optional blur variants of a user avatar.
 */
public class Avatar(
  original: String = "",
  large: String = "",
  small: String = "",
  blur: String?,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Avatar, Nothing>(ADAPTER, unknownFields) {
  public val original: String = original

  public val large: String = large

  public val small: String = small

  /**
   * blur has no constructor default, so every caller must pass a value for it, null when there is
   * no blur variant.
   */
  public val blur: String? = blur

  /**
   * There is no builder for this proto3 message, so a changed avatar has to come from the
   * constructor.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax!")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Avatar) return false
    // Unknown bytes take part in equality, so otherwise identical avatars with different
    // unrecognized fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (original != other.original) return false
    if (large != other.large) return false
    if (small != other.small) return false
    if (blur != other.blur) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the inherited field and recomputed whenever it comes out as 0. A null
    // blur adds 0 through Kotlin's nullable hashCode.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + original.hashCode()
      result = result * 37 + large.hashCode()
      result = result * 37 + small.hashCode()
      result = result * 37 + blur.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """original=${sanitize(original)}"""
    result += """large=${sanitize(large)}"""
    result += """small=${sanitize(small)}"""
    // blur is printed only when present, while the other three strings always appear, even when
    // empty.
    if (blur != null) result += """blur=${sanitize(blur)}"""
    return result.joinToString(prefix = "Avatar{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Avatar> = object : ProtoAdapter<Avatar>(
      FieldEncoding.LENGTH_DELIMITED, 
      Avatar::class, 
      "type.googleapis.com/clientapi.common.v1.Avatar", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/common/v1/user.proto"
    ) {
      public override fun encodedSize(`value`: Avatar): Int {
        var size = value.unknownFields.size
        // Each non-empty URL string costs one key byte, a varint length and its UTF-8 bytes.
        if (value.original != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(1, value.original)
        if (value.large != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.large)
        if (value.small != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.small)
        // There is no empty-string check here. The size counts 0 for a null blur, but a non-null
        // empty blur still costs 2 bytes: one key byte for tag 4 and a zero length byte.
        size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.blur)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Avatar) {
        if (value.original != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.original)
        if (value.large != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.large)
        if (value.small != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.small)
        // blur is written whenever it is non-null, which keeps "empty blur" and "no blur" distinct
        // on the wire. Wire's encodeWithTag writes nothing for null.
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.blur)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: Avatar) {
        // Writing back to front with unknownFields first, then tags 4 down to 1, yields the same
        // byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.blur)
        if (value.small != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.small)
        if (value.large != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.large)
        if (value.original != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.original)
      }

      public override fun decode(reader: ProtoReader): Avatar {
        var original: String = ""
        var large: String = ""
        var small: String = ""
        var blur: String? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> original = ProtoAdapter.STRING.decode(reader)
            2 -> large = ProtoAdapter.STRING.decode(reader)
            3 -> small = ProtoAdapter.STRING.decode(reader)
            // blur stays null unless tag 4 appears, so an encoded empty blur decodes to "" rather
            // than null.
            4 -> blur = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Avatar(
          original = original,
          large = large,
          small = small,
          blur = blur,
          unknownFields = unknownFields
        )
      }

      // Avatar has no nested messages, so redaction only copies the four strings and drops
      // unknownFields.
      public override fun redact(`value`: Avatar): Avatar = Avatar(
        original = value.original,
        large = value.large,
        small = value.small,
        blur = value.blur,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
