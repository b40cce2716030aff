/*
 * Holds one field-level validation error as an immutable proto3 message of three strings, and
 * converts it to and from the protobuf wire format through the companion ADAPTER. The size,
 * forward and reverse encode paths skip empty strings, so a default value costs no bytes, and
 * decode fills any absent field back in as an empty string. Bytes under tags the adapter does not
 * know are kept in unknownFields and written back after the known fields, so a decode and encode
 * round trip keeps them.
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
 * FieldViolation describes a single field-level validation error.
 */
public class FieldViolation(
  public val field_: String = "",
  public val rule: String = "",
  public val message: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FieldViolation, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      UnsupportedOperationException("Builders are deprecated and only available in wire-schema-builder. Add the dependency to your project and call `build()` on this instance instead.")

  /**
   * Two instances are equal only when all three strings and the kept unknown bytes match, so the
   * same values decoded from payloads that carry different extra fields compare unequal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FieldViolation) return false
    if (unknownFields != other.unknownFields) return false
    if (field_ != other.field_) return false
    if (rule != other.rule) return false
    if (message != other.message) return false
    return true
  }

  public override fun hashCode(): Int {
    // The inherited hashCode field caches the result, and zero means not yet computed; a value
    // whose real hash is zero is recomputed on each call, which gives the same answer because
    // every field is immutable.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + field_.hashCode()
      result = result * 37 + rule.hashCode()
      result = result * 37 + message.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Each string passes through sanitize before it is shown, and unknownFields are left out of the
   * text.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """field_=${sanitize(field_)}"""
    result += """rule=${sanitize(rule)}"""
    result += """message=${sanitize(message)}"""
    return result.joinToString(prefix = "FieldViolation{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FieldViolation> = object :
        ProtoAdapter<FieldViolation>(
      FieldEncoding.LENGTH_DELIMITED, 
      FieldViolation::class, 
      "type.googleapis.com/clientapi.common.v1.FieldViolation", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/common/v1/error.proto"
    ) {
      // This must agree byte for byte with encode, because writers use it for length prefixes; for
      // example field_ = "ab" with the other strings empty gives 1 tag byte + 1 length byte + 2
      // data bytes = 4, plus any unknown bytes.
      public override fun encodedSize(`value`: FieldViolation): Int {
        var size = value.unknownFields.size
        if (value.field_ != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.field_)
        if (value.rule != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.rule)
        if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.message)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: FieldViolation) {
        if (value.field_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.field_)
        if (value.rule != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.rule)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.message)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the steps run in reverse:
      // unknownFields first, then tags 3, 2, 1, which leaves the same final byte order as the
      // forward encoder.
      public override fun encode(writer: ReverseProtoWriter, `value`: FieldViolation) {
        writer.writeBytes(value.unknownFields)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.message)
        if (value.rule != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.rule)
        if (value.field_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.field_)
      }

      public override fun decode(reader: ProtoReader): FieldViolation {
        var field_: String = ""
        var rule: String = ""
        var message: String = ""
        // forEachTag reads until the message ends and returns the bytes captured by
        // readUnknownField; a repeated tag overwrites the earlier value, so its last occurrence
        // wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> field_ = ProtoAdapter.STRING.decode(reader)
            2 -> rule = ProtoAdapter.STRING.decode(reader)
            3 -> message = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FieldViolation(
          field_ = field_,
          rule = rule,
          message = message,
          unknownFields = unknownFields
        )
      }

      // The three strings are kept as they are, and only the unknown bytes are dropped from the
      // copy.
      public override fun redact(`value`: FieldViolation): FieldViolation = FieldViolation(
        field_ = value.field_,
        rule = value.rule,
        message = value.message,
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Pins the Java serialization version of the class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
