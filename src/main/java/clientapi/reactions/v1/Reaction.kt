/*
 * Defines an immutable proto3 message that holds a reaction's key, its emoji and a default flag,
 * plus the Wire adapter that turns it into protobuf bytes and back. ADAPTER writes fields 1 to 3
 * only when they differ from their defaults, then adds any unknown fields kept from decoding, so
 * bytes this schema does not know survive a round trip. Decoding rebuilds an instance from
 * whatever tags arrive. equals and hashCode compare all three fields together with those unknown
 * bytes.
 */
package clientapi.reactions.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class Reaction(
  @JvmField
  val key: String = "",
  @JvmField
  val emoji: String = "",
  @JvmField
  val is_default: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Reaction, Nothing>(ADAPTER, unknownFields) {
  /**
   * This message has no builder type, because the second type argument is Nothing, so this always
   * throws and callers must use the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Reaction) return false
    // Unknown fields count too, so two reactions with the same visible fields but different
    // preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (key != other.key) return false
    if (emoji != other.emoji) return false
    if (is_default != other.is_default) return false
    return true
  }

  override fun hashCode(): Int {
    // This reads the hash cached in Message, where zero means not yet computed, so a value whose
    // real hash is 0 is worked out again on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + key.hashCode()
      result = result * 37 + emoji.hashCode()
      result = result * 37 + is_default.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // String fields go through sanitize before they are joined, while the boolean is printed as it
    // is.
    result += """key=${sanitize(key)}"""
    result += """emoji=${sanitize(emoji)}"""
    result += """is_default=$is_default"""
    return result.joinToString(prefix = "Reaction{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Reaction> = object : ProtoAdapter<Reaction>(
      FieldEncoding.LENGTH_DELIMITED, 
      Reaction::class, 
      "type.googleapis.com/clientapi.reactions.v1.Reaction", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reactions/v1/reactions.proto"
    ) {
      override fun encodedSize(value: Reaction): Int {
        var size = value.unknownFields.size
        // Proto3 leaves out fields equal to their default, so an empty string or false adds
        // nothing; these checks must match encode exactly, or the size given here will not match
        // the bytes written.
        if (value.key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.key)
        if (value.emoji != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.emoji)
        if (value.is_default) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.is_default)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Reaction) {
        if (value.key != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.key)
        if (value.emoji != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.emoji)
        if (value.is_default) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_default)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the fields are written last to first
      // with the unknown fields first, and the bytes come out in the same order as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, value: Reaction) {
        writer.writeBytes(value.unknownFields)
        if (value.is_default) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_default)
        if (value.emoji != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.emoji)
        if (value.key != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.key)
      }

      override fun decode(reader: ProtoReader): Reaction {
        // The locals start at the proto3 defaults, so a field missing from the input keeps its
        // default.
        var key: String = ""
        var emoji: String = ""
        var is_default: Boolean = false
        // forEachTag visits every tag and returns the bytes of those passed to readUnknownField;
        // if a tag appears twice, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> key = ProtoAdapter.STRING.decode(reader)
            2 -> emoji = ProtoAdapter.STRING.decode(reader)
            3 -> is_default = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Reaction(
          key = key,
          emoji = emoji,
          is_default = is_default,
          unknownFields = unknownFields
        )
      }

      // No field is marked sensitive, so redaction keeps all three values and drops only the
      // unknown bytes.
      override fun redact(value: Reaction): Reaction = Reaction(
        key = value.key,
        emoji = value.emoji,
        is_default = value.is_default,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
