/*
 * Defines a proto3 message with two strings, light and deep, plus a Wire adapter that sizes,
 * encodes, decodes and redacts it. An empty string counts as unset. Encoding skips it and decoding
 * starts from it, so an empty field round-trips to the same value without taking any bytes.
 * Unrecognized tags are carried as unknownFields, written after the known fields, and counted in
 * equals and hashCode.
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

public class Gradient(
  public val light: String = "",
  public val deep: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Gradient, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Gradient) return false
    if (unknownFields != other.unknownFields) return false
    if (light != other.light) return false
    if (deep != other.deep) return false
    return true
  }

  /**
   * Reads the hash cached in the inherited field, where 0 means it has not been computed yet. It
   * combines the hashes of the unknown bytes, light and deep, multiplying by 37 between steps.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + light.hashCode()
      result = result * 37 + deep.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are printed even when empty, each passed through sanitize first.
    result += """light=${sanitize(light)}"""
    result += """deep=${sanitize(deep)}"""
    return result.joinToString(prefix = "Gradient{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<Gradient> = object : ProtoAdapter<Gradient>(
      FieldEncoding.LENGTH_DELIMITED, 
      Gradient::class, 
      "type.googleapis.com/clientapi.levels.v1.Gradient", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/levels/v1/levels.proto"
    ) {
      public override fun encodedSize(`value`: Gradient): Int {
        var size = value.unknownFields.size
        // The default "" is skipped so the size matches encode. For example, light="ab" adds 1 tag
        // byte, 1 length byte and 2 data bytes, which makes 4 in total.
        if (value.light != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.light)
        if (value.deep != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.deep)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Gradient) {
        if (value.light != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.light)
        if (value.deep != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.deep)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: Gradient) {
        writer.writeBytes(value.unknownFields)
        // Runs in the mirror order of the forward encode because the reverse writer builds from
        // the end.
        if (value.deep != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.deep)
        if (value.light != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.light)
      }

      public override fun decode(reader: ProtoReader): Gradient {
        var light: String = ""
        var deep: String = ""
        // A repeated tag 1 or 2 keeps only its last value, and every other tag goes to
        // unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> light = ProtoAdapter.STRING.decode(reader)
            2 -> deep = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Gradient(
          light = light,
          deep = deep,
          unknownFields = unknownFields
        )
      }

      // Both strings are kept unchanged, and only the unknown bytes are dropped.
      public override fun redact(`value`: Gradient): Gradient = Gradient(
        light = value.light,
        deep = value.deep,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
