/*
 * Holds the styling of a text story as an immutable proto3 message: text, background, font,
 * alignment, colour, text background, a list of background colours and a background angle, plus
 * any unrecognised wire bytes in unknownFields. The companion ADAPTER turns instances into
 * protobuf bytes and back. decode fills locals from the tag stream and then calls the constructor.
 * encodedSize and both encode methods skip each field that holds its default, so an empty string,
 * an empty list or a zero angle reads back the same as a missing field. Changes go through copy,
 * since newBuilder always throws.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * Every constructor argument defaults to its proto3 zero value, so StoryTextPayload() equals what
 * decode builds from input that carries no tags at all.
 */
public class StoryTextPayload(
  text: String = "",
  background: String = "",
  font: String = "",
  align: String = "",
  color: String = "",
  text_background: String = "",
  background_colors: List<String> = emptyList(),
  background_angle: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StoryTextPayload, Nothing>(ADAPTER, unknownFields) {
  public val text: String = text

  public val background: String = background

  public val font: String = font

  public val align: String = align

  public val color: String = color

  public val text_background: String = text_background

  public val background_colors: List<String> = immutableCopyOf("background_colors",
      background_colors)

  public val background_angle: Int = background_angle

  /**
   * Always throws because the type has no builder; callers change a field with copy, which returns
   * a new instance and leaves this one untouched.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("StoryTextPayload is immutable, use copy to change fields")

  /**
   * Compares unknownFields before the declared fields, so two payloads with equal fields but
   * different preserved unknown bytes are not equal. background_colors is compared as a list, so
   * element order and duplicates matter.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StoryTextPayload) return false
    if (unknownFields != other.unknownFields) return false
    if (text != other.text) return false
    if (background != other.background) return false
    if (font != other.font) return false
    if (align != other.align) return false
    if (color != other.color) return false
    if (text_background != other.text_background) return false
    if (background_colors != other.background_colors) return false
    if (background_angle != other.background_angle) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means not yet computed. Each
   * step multiplies the running total by 37 and adds the next field's hash, using the same fields
   * as equals so equal payloads hash alike. A total that happens to come out as 0 is simply
   * computed again on the next call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + text.hashCode()
      result = result * 37 + background.hashCode()
      result = result * 37 + font.hashCode()
      result = result * 37 + align.hashCode()
      result = result * 37 + color.hashCode()
      result = result * 37 + text_background.hashCode()
      result = result * 37 + background_colors.hashCode()
      result = result * 37 + background_angle.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Every string field is printed even when empty, while background_colors is left out when it has
   * no elements. Strings and the list pass through sanitize before being joined.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """text=${sanitize(text)}"""
    result += """background=${sanitize(background)}"""
    result += """font=${sanitize(font)}"""
    result += """align=${sanitize(align)}"""
    result += """color=${sanitize(color)}"""
    result += """text_background=${sanitize(text_background)}"""
    if (background_colors.isNotEmpty()) result +=
        """background_colors=${sanitize(background_colors)}"""
    result += """background_angle=$background_angle"""
    return result.joinToString(prefix = "StoryTextPayload{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value, unknownFields included, so a copy that
   * changes one field still carries the unrecognised bytes when it is re-encoded.
   */
  public fun copy(
    text: String = this.text,
    background: String = this.background,
    font: String = this.font,
    align: String = this.align,
    color: String = this.color,
    text_background: String = this.text_background,
    background_colors: List<String> = this.background_colors,
    background_angle: Int = this.background_angle,
    unknownFields: ByteString = this.unknownFields,
  ): StoryTextPayload = StoryTextPayload(text, background, font, align, color, text_background,
      background_colors, background_angle, unknownFields)

  public companion object {
    // The type URL and proto path name the message's schema, and LENGTH_DELIMITED is how the
    // message is framed when it is nested inside another message.
    @JvmField
    public val ADAPTER: ProtoAdapter<StoryTextPayload> = object :
        ProtoAdapter<StoryTextPayload>(
      FieldEncoding.LENGTH_DELIMITED, 
      StoryTextPayload::class, 
      "type.googleapis.com/clientapi.stories.v1.StoryTextPayload", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // Must count exactly the bytes that encode writes, so it applies the same default-skipping
      // checks. Example: text "hi" costs 1 tag byte + 1 length byte + 2 = 4 bytes.
      // background_angle 45 under tag 8 costs 1 + 1 = 2 bytes. A negative angle is written as a
      // ten-byte varint, so it costs 11 bytes.
      override fun encodedSize(`value`: StoryTextPayload): Int {
        var size = value.unknownFields.size
        if (value.text != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.text)
        if (value.background != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.background)
        if (value.font != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.font)
        if (value.align != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.align)
        if (value.color != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.color)
        if (value.text_background != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(6, value.text_background)
        // The repeated adapter counts one tag-7 entry per element and nothing for an empty list,
        // so no emptiness check is needed here.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(7, value.background_colors)
        if (value.background_angle != 0) size +=
            ProtoAdapter.INT32.encodedSizeWithTag(8, value.background_angle)
        return size
      }

      // Writes known fields in ascending tag order and then appends unknownFields unchanged. This
      // lets bytes from unrecognised tags survive a decode/encode round trip.
      override fun encode(writer: ProtoWriter, `value`: StoryTextPayload) {
        if (value.text != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.text)
        if (value.background != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.background)
        if (value.font != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.font)
        if (value.align != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.align)
        if (value.color != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.color)
        if (value.text_background != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.text_background)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 7, value.background_colors)
        if (value.background_angle != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8,
            value.background_angle)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds its output from the end backwards. Writing unknownFields first
      // and then tags from 8 down to 1 makes the finished bytes come out in the same order as the
      // forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: StoryTextPayload) {
        writer.writeBytes(value.unknownFields)
        if (value.background_angle != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8,
            value.background_angle)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 7, value.background_colors)
        if (value.text_background != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.text_background)
        if (value.color != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.color)
        if (value.align != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.align)
        if (value.font != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.font)
        if (value.background != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.background)
        if (value.text != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.text)
      }

      // Each local starts at its proto3 default, so a tag that never appears leaves that default.
      // For a scalar tag that appears more than once, the later value overwrites the earlier one.
      // Each tag-7 occurrence is appended, which keeps wire order. forEachTag returns the bytes
      // that readUnknownField kept for all other tags.
      override fun decode(reader: ProtoReader): StoryTextPayload {
        var text: String = ""
        var background: String = ""
        var font: String = ""
        var align: String = ""
        var color: String = ""
        var text_background: String = ""
        val background_colors: MutableList<String> = mutableListOf()
        var background_angle: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> text = ProtoAdapter.STRING.decode(reader)
            2 -> background = ProtoAdapter.STRING.decode(reader)
            3 -> font = ProtoAdapter.STRING.decode(reader)
            4 -> align = ProtoAdapter.STRING.decode(reader)
            5 -> color = ProtoAdapter.STRING.decode(reader)
            6 -> text_background = ProtoAdapter.STRING.decode(reader)
            7 -> background_colors.add(ProtoAdapter.STRING.decode(reader))
            8 -> background_angle = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StoryTextPayload(
          text = text,
          background = background,
          font = font,
          align = align,
          color = color,
          text_background = text_background,
          background_colors = background_colors,
          background_angle = background_angle,
          unknownFields = unknownFields
        )
      }

      // Keeps every declared field as it is and drops only unknownFields.
      override fun redact(`value`: StoryTextPayload): StoryTextPayload = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed version id for Java serialization of this message type.
    private const val serialVersionUID: Long = 0L
  }
}
