/*
 * Holds one capability entry as a proto3 message with seven scalar fields, and turns it into
 * protobuf wire bytes and back through the companion ADAPTER. Each field defaults to its proto3
 * zero value (empty string, 0 or false). The adapter skips any field still at that default when
 * sizing or writing, so such a field takes no bytes and decodes back to the same default. Tags not
 * listed in decode are kept as unknownFields and written back after the known fields, so they
 * survive a round trip; redact is the only path here that drops them.
 */
package clientapi.levels.v1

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
 * A capability and the minimum level required to use it.
 */
class Capability(
  val key: String = "",
  val min_level: Int = 0,
  val is_creator: Boolean = false,
  val title: String = "",
  val description: String = "",
  val icon_url: String = "",
  val icon_bg: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Capability, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder: calling this always throws AssertionError, so every value is made through
   * the constructor, and a changed copy must pass all arguments.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Capability) return false
    // Unknown fields count toward equality, so a value decoded from bytes that carry extra tags is
    // not equal to one built with the same seven fields.
    if (unknownFields != other.unknownFields) return false
    if (key != other.key) return false
    if (min_level != other.min_level) return false
    if (is_creator != other.is_creator) return false
    if (title != other.title) return false
    if (description != other.description) return false
    if (icon_url != other.icon_url) return false
    if (icon_bg != other.icon_bg) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, and zero there means it has not been
    // computed yet. If the combined hash really is 0, it is worked out again on each call and
    // gives the same result.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + key.hashCode()
      result = result * 37 + min_level.hashCode()
      result = result * 37 + is_creator.hashCode()
      result = result * 37 + title.hashCode()
      result = result * 37 + description.hashCode()
      result = result * 37 + icon_url.hashCode()
      result = result * 37 + icon_bg.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * String fields pass through sanitize before they are joined, while the number and the boolean
   * print as they are. Unknown fields never appear, so two unequal values can print the same.
   */
  override fun toString(): String = buildList<String> {
    add("key=${sanitize(key)}")
    add("min_level=$min_level")
    add("is_creator=$is_creator")
    add("title=${sanitize(title)}")
    add("description=${sanitize(description)}")
    add("icon_url=${sanitize(icon_url)}")
    add("icon_bg=${sanitize(icon_bg)}")
  }.joinToString(prefix = "Capability{", separator = ", ", postfix = "}")

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Capability> = object : ProtoAdapter<Capability>(
      FieldEncoding.LENGTH_DELIMITED, 
      Capability::class, 
      "type.googleapis.com/clientapi.levels.v1.Capability", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/levels/v1/levels.proto"
    ) {
      override fun encodedSize(`value`: Capability): Int {
        var size = value.unknownFields.size
        // This sum must match exactly what both encode methods write, so each check here mirrors a
        // check there. For example, with key "a" and every other field at its default, the key
        // adds 3 bytes (one tag byte, one length byte, one content byte) on top of
        // unknownFields.size.
        if (value.key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.key)
        // min_level is sent as uint32, so a negative Int goes out as its unsigned 32-bit varint
        // and is read back as the same Int.
        if (value.min_level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.min_level)
        if (value.is_creator != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.is_creator)
        if (value.title != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.title)
        if (value.description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.description)
        if (value.icon_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.icon_url)
        if (value.icon_bg != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.icon_bg)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: Capability) {
        if (value.key != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.key)
        if (value.min_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.min_level)
        if (value.is_creator != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_creator)
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.title)
        if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.description)
        if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.icon_url)
        if (value.icon_bg != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.icon_bg)
        // In the forward writer, unknown bytes follow the known fields.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: Capability) {
        // ReverseProtoWriter fills its buffer from the end, so writing unknown fields first and
        // tag 1 last gives the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.icon_bg != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.icon_bg)
        if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.icon_url)
        if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.description)
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.title)
        if (value.is_creator != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_creator)
        if (value.min_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.min_level)
        if (value.key != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.key)
      }

      override fun decode(reader: ProtoReader): Capability {
        var key: String = ""
        var min_level: Int = 0
        var is_creator: Boolean = false
        var title: String = ""
        var description: String = ""
        var icon_url: String = ""
        var icon_bg: String = ""
        // forEachTag calls the lambda once per tag and returns the bytes that readUnknownField
        // collected. If a tag appears twice, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> key = ProtoAdapter.STRING.decode(reader)
            2 -> min_level = ProtoAdapter.UINT32.decode(reader)
            3 -> is_creator = ProtoAdapter.BOOL.decode(reader)
            4 -> title = ProtoAdapter.STRING.decode(reader)
            5 -> description = ProtoAdapter.STRING.decode(reader)
            6 -> icon_url = ProtoAdapter.STRING.decode(reader)
            7 -> icon_bg = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Capability(
          key = key,
          min_level = min_level,
          is_creator = is_creator,
          title = title,
          description = description,
          icon_url = icon_url,
          icon_bg = icon_bg,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so all seven are kept as they are and only the unknown
      // bytes are cleared.
      override fun redact(`value`: Capability): Capability = Capability(
        key = value.key,
        min_level = value.min_level,
        is_creator = value.is_creator,
        title = value.title,
        description = value.description,
        icon_url = value.icon_url,
        icon_bg = value.icon_bg,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
