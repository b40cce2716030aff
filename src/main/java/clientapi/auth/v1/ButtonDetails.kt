/*
 * Holds four text values for a button as an immutable proto3 message, and the ADAPTER in its
 * companion object sizes, writes, reads and redacts it on the protobuf wire. The Message base
 * holds the unknown field bytes and the hash slot that hashCode fills in. Encoding skips any empty
 * string, and decoding starts each field at an empty string, so an omitted field and an empty one
 * read back the same.
 */
package clientapi.auth.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class ButtonDetails(
  title: String,
  icon_url: String,
  color: String,
  text_color: String,
  unknownFields: ByteString,
) : Message<ButtonDetails, Nothing>(ADAPTER, unknownFields) {
  public val title: String = title

  public val icon_url: String = icon_url

  public val color: String = color

  public val text_color: String = text_color

  /**
   * There is no builder, so a changed copy must be made by calling the constructor with every
   * argument, because none has a default here.
   */
  override public fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported for proto3 messages")

  override public fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ButtonDetails) return false
    // Unknown field bytes count toward equality, so two messages with the same four strings but
    // different retained bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (title != other.title) return false
    if (icon_url != other.icon_url) return false
    if (color != other.color) return false
    if (text_color != other.text_color) return false
    return true
  }

  override public fun hashCode(): Int {
    // The inherited slot caches the hash, with 0 meaning not yet computed. A hash that comes out
    // as 0 is recomputed on each call and gives the same value, because every field is read-only.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + title.hashCode()
      result = result * 37 + icon_url.hashCode()
      result = result * 37 + color.hashCode()
      result = result * 37 + text_color.hashCode()
      hashCode = result
    }
    return result
  }

  override public fun toString(): String {
    val result = mutableListOf<String>()
    result += """title=${sanitize(title)}"""
    result += """icon_url=${sanitize(icon_url)}"""
    result += """color=${sanitize(color)}"""
    result += """text_color=${sanitize(text_color)}"""
    return result.joinToString(prefix = "ButtonDetails{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<ButtonDetails> = object : ProtoAdapter<ButtonDetails>(
      FieldEncoding.LENGTH_DELIMITED, 
      ButtonDetails::class, 
      "type.googleapis.com/clientapi.auth.v1.ButtonDetails", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      // This must give exactly the byte count that encode writes, because a length-delimited
      // writer uses it as the length prefix when this message is nested. Example: title "OK" with
      // the other strings empty and no unknown bytes gives one key byte, one length byte and two
      // data bytes, 4 in all.
      override fun encodedSize(value: ButtonDetails): Int {
        var size = value.unknownFields.size
        if (value.title != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.title)
        if (value.icon_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.icon_url)
        if (value.color != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.color)
        if (value.text_color != "") 
            size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.text_color)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ButtonDetails) {
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.title)
        if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.icon_url)
        if (value.color != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.color)
        if (value.text_color != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.text_color)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run backwards: unknown
      // bytes first, then tags 4 down to 1. The result is the same layout as the forward encode,
      // with tags 1 to 4 and the unknown bytes last.
      override fun encode(writer: ReverseProtoWriter, value: ButtonDetails) {
        writer.writeBytes(value.unknownFields)
        if (value.text_color != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.text_color)
        if (value.color != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.color)
        if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.icon_url)
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.title)
      }

      override fun decode(reader: ProtoReader): ButtonDetails {
        var title: String = ""
        var icon_url: String = ""
        var color: String = ""
        var text_color: String = ""
        // forEachTag runs the block once per field on the wire and returns the bytes kept by
        // readUnknownField. If a tag is seen twice, its last value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> title = ProtoAdapter.STRING.decode(reader)
            2 -> icon_url = ProtoAdapter.STRING.decode(reader)
            3 -> color = ProtoAdapter.STRING.decode(reader)
            4 -> text_color = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ButtonDetails(
          title = title,
          icon_url = icon_url,
          color = color,
          text_color = text_color,
          unknownFields = unknownFields
        )
      }

      // Keeps all four strings unchanged and drops only the unknown bytes.
      override fun redact(value: ButtonDetails): ButtonDetails = ButtonDetails(
        title = value.title,
        icon_url = value.icon_url,
        color = value.color,
        text_color = value.text_color,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
