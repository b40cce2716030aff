/*
 * Wraps a Google Play purchase token in an immutable proto3 message, with a Wire adapter for
 * sizing, encoding, decoding and redaction. An empty token is the default: it is omitted when
 * writing, and it is what decoding yields when field 1 is absent. Tags other than 1 are collected
 * into unknownFields and written back after the token on re-encode, so unmodelled data survives a
 * round trip.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * Both parameters have defaults, so a call with no arguments gives an empty token and no unknown
 * fields, and that instance encodes to zero bytes.
 */
public class PremiumGooglePlayProof(
  public val purchase_token: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PremiumGooglePlayProof, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported on messages with only immutable fields.")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PremiumGooglePlayProof) return false
    // Retained unknown bytes are compared as well, so equal tokens alone do not make two proofs
    // equal.
    if (unknownFields != other.unknownFields) return false
    if (purchase_token != other.purchase_token) return false
    return true
  }

  public override fun hashCode(): Int {
    // The result is memoised in the inherited hashCode field, and zero counts as uncomputed. The
    // mix starts from the unknown-field hash and multiplies by 37 before adding the token hash.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + purchase_token.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """purchase_token=${sanitize(purchase_token)}"""
    return result.joinToString(prefix = "PremiumGooglePlayProof{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PremiumGooglePlayProof> = object :
        ProtoAdapter<PremiumGooglePlayProof>(
      FieldEncoding.LENGTH_DELIMITED, 
      PremiumGooglePlayProof::class, 
      "type.googleapis.com/clientapi.payments.v1.PremiumGooglePlayProof", 
      PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      public override fun encodedSize(`value`: PremiumGooglePlayProof): Int {
        var size = value.unknownFields.size
        // The size must match what encode emits. For example, a 10-character ASCII token adds 1
        // tag byte, 1 length byte and 10 data bytes, 12 in all. An empty token adds nothing.
        if (value.purchase_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.purchase_token)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PremiumGooglePlayProof) {
        if (value.purchase_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.purchase_token)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so unknown fields go in first to end up after the token, as
      // in the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: PremiumGooglePlayProof) {
        writer.writeBytes(value.unknownFields)
        if (value.purchase_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.purchase_token)
      }

      public override fun decode(reader: ProtoReader): PremiumGooglePlayProof {
        // If tag 1 appears more than once, each occurrence overwrites this variable, so the last
        // token read wins.
        var purchase_token: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> purchase_token = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PremiumGooglePlayProof(
          purchase_token = purchase_token,
          unknownFields = unknownFields
        )
      }

      // Nothing here is marked redacted, so the token is copied and only the unknown fields are
      // cleared.
      public override fun redact(`value`: PremiumGooglePlayProof): PremiumGooglePlayProof = PremiumGooglePlayProof(
        purchase_token = value.purchase_token,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
