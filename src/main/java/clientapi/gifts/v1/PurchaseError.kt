/*
 * Wraps a single PurchaseErrorCode in a protobuf message, along with a ProtoAdapter that follows
 * proto3 rules. The UNSPECIFIED code is the default: neither encoder writes it, and decoding input
 * with no tag 1 yields it. A code number that the enum lacks does not fail decoding; the number is
 * kept as an unknown varint field, so re-encoding writes it back out. Unknown fields count in
 * equality and hashing, and redaction drops them.
 */
package clientapi.gifts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class PurchaseError(
    public val code: PurchaseErrorCode = PurchaseErrorCode.PURCHASE_ERROR_CODE_UNSPECIFIED,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PurchaseError, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws; a changed copy has to be built with the constructor.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PurchaseError) return false
    if (unknownFields != other.unknownFields) return false
    if (code != other.code) return false
    return true
  }

  public override fun hashCode(): Int {
    // The cached hash is computed on first call; if the computed value is 0 it is recomputed on
    // each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + code.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Unlike the context message, code is always printed, including
    // PURCHASE_ERROR_CODE_UNSPECIFIED.
    result += """code=$code"""
    return result.joinToString(prefix = "PurchaseError{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PurchaseError> = object : ProtoAdapter<PurchaseError>(
      FieldEncoding.LENGTH_DELIMITED, 
      PurchaseError::class, 
      "type.googleapis.com/clientapi.gifts.v1.PurchaseError", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      public override fun encodedSize(`value`: PurchaseError): Int {
        var size = value.unknownFields.size
        // A default code adds nothing, so an error with UNSPECIFIED and no unknown fields has size
        // 0.
        if (value.code != PurchaseErrorCode.PURCHASE_ERROR_CODE_UNSPECIFIED) size +=
            PurchaseErrorCode.ADAPTER.encodedSizeWithTag(1, value.code)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PurchaseError): Unit {
        if (value.code != PurchaseErrorCode.PURCHASE_ERROR_CODE_UNSPECIFIED)
            PurchaseErrorCode.ADAPTER.encodeWithTag(writer, 1, value.code)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PurchaseError): Unit {
        // Unknown bytes are written first because the reverse writer builds from the end, leaving
        // tag 1 ahead of them in the output.
        writer.writeBytes(value.unknownFields)
        if (value.code != PurchaseErrorCode.PURCHASE_ERROR_CODE_UNSPECIFIED)
            PurchaseErrorCode.ADAPTER.encodeWithTag(writer, 1, value.code)
      }

      public override fun decode(reader: ProtoReader): PurchaseError {
        var code: PurchaseErrorCode = PurchaseErrorCode.PURCHASE_ERROR_CODE_UNSPECIFIED
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // When the code number is one the enum lacks, code keeps its earlier value, which is
            // UNSPECIFIED unless an earlier tag 1 in the same input set it, and the raw number is
            // stored as an unknown varint under tag 1.
            1 -> try {
              code = PurchaseErrorCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return PurchaseError(
          code = code,
          unknownFields = unknownFields
        )
      }

      // The code is copied unchanged and only unknown fields are cleared, which also discards any
      // unrecognised code numbers kept during decode.
      public override fun redact(`value`: PurchaseError): PurchaseError = PurchaseError(
        code = value.code,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
