/*
 * Reports the outcome of confirming a premium purchase as an immutable proto3 message of six
 * fields: a status enum, two strings, a 64-bit expiry in Unix form and two flags. Its Wire adapter
 * omits every field that holds its proto3 default (UNSPECIFIED, empty, 0 or false), and decoding
 * rebuilds an absent field as that default. The size calculation and both encode paths apply the
 * same six conditions, because the computed size frames the message when it is nested.
 * Unrecognised tags, and status numbers that the enum adapter cannot map, are kept in
 * unknownFields and written back on re-encode.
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
 * Every parameter is required. A receiver cannot tell a field set to its default from a field that
 * was never sent, because both encode to nothing.
 */
public class PremiumPurchaseResult(
  public val status: PremiumPurchaseConfirmationStatus,
  public val purchase_id: String,
  public val lifecycle_state: String,
  public val effective_expires_at_unix: Long,
  public val auto_renewing: Boolean,
  public val acknowledgement_pending: Boolean,
  unknownFields: ByteString,
) : Message<PremiumPurchaseResult, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported on messages with only immutable fields.")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PremiumPurchaseResult) return false
    // All six fields and the retained unknown bytes must match for two results to be equal.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (purchase_id != other.purchase_id) return false
    if (lifecycle_state != other.lifecycle_state) return false
    if (effective_expires_at_unix != other.effective_expires_at_unix) return false
    if (auto_renewing != other.auto_renewing) return false
    if (acknowledgement_pending != other.acknowledgement_pending) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is computed once and stored in the inherited hashCode field. A computed value of
    // zero looks uncomputed and is rebuilt on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + purchase_id.hashCode()
      result = result * 37 + lifecycle_state.hashCode()
      // A Long hash folds the high and low 32 bits together, so expiry values that differ only in
      // ways that cancel under this fold can collide.
      result = result * 37 + effective_expires_at_unix.hashCode()
      result = result * 37 + auto_renewing.hashCode()
      result = result * 37 + acknowledgement_pending.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Enum and numeric fields are printed directly, while the two string fields pass through
    // sanitize before being printed.
    result += """status=$status"""
    result += """purchase_id=${sanitize(purchase_id)}"""
    result += """lifecycle_state=${sanitize(lifecycle_state)}"""
    result += """effective_expires_at_unix=$effective_expires_at_unix"""
    result += """auto_renewing=$auto_renewing"""
    result += """acknowledgement_pending=$acknowledgement_pending"""
    return result.joinToString(prefix = "PremiumPurchaseResult{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PremiumPurchaseResult> = object :
        ProtoAdapter<PremiumPurchaseResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      PremiumPurchaseResult::class, 
      "type.googleapis.com/clientapi.payments.v1.PremiumPurchaseResult", 
      PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      public override fun encodedSize(`value`: PremiumPurchaseResult): Int {
        var size = value.unknownFields.size
        // The UNSPECIFIED status is the default and adds no bytes, like every other default below.
        if (value.status !=
            PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_UNSPECIFIED)
            size +=
            PremiumPurchaseConfirmationStatus.ADAPTER.encodedSizeWithTag(1, value.status)
        if (value.purchase_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.purchase_id)
        if (value.lifecycle_state != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.lifecycle_state)
        // Int64 values are varints. For example, 300 takes 2 bytes plus 1 tag byte, 3 in all,
        // while any negative value takes 10 bytes plus the tag, 11 in all.
        if (value.effective_expires_at_unix != 0L) size +=
            ProtoAdapter.INT64.encodedSizeWithTag(4, value.effective_expires_at_unix)
        // Booleans are written only when true, and each one then costs 2 bytes: the tag and a
        // single value byte.
        if (value.auto_renewing) size += ProtoAdapter.BOOL.encodedSizeWithTag(5,
            value.auto_renewing)
        if (value.acknowledgement_pending) size += ProtoAdapter.BOOL.encodedSizeWithTag(6,
            value.acknowledgement_pending)
        return size
      }

      // Fields go out in ascending tag order, followed by any retained unknown bytes.
      public override fun encode(writer: ProtoWriter, `value`: PremiumPurchaseResult) {
        if (value.status !=
            PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_UNSPECIFIED)
            PremiumPurchaseConfirmationStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        if (value.purchase_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.purchase_id)
        if (value.lifecycle_state != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.lifecycle_state)
        if (value.effective_expires_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4,
            value.effective_expires_at_unix)
        if (value.auto_renewing) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.auto_renewing)
        if (value.acknowledgement_pending) ProtoAdapter.BOOL.encodeWithTag(writer, 6,
            value.acknowledgement_pending)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends each write, so fields are emitted from tag 6 down to tag 1
      // after the unknown bytes. The final output therefore has the same order as the forward
      // encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: PremiumPurchaseResult) {
        writer.writeBytes(value.unknownFields)
        if (value.acknowledgement_pending) ProtoAdapter.BOOL.encodeWithTag(writer, 6,
            value.acknowledgement_pending)
        if (value.auto_renewing) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.auto_renewing)
        if (value.effective_expires_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4,
            value.effective_expires_at_unix)
        if (value.lifecycle_state != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.lifecycle_state)
        if (value.purchase_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.purchase_id)
        if (value.status !=
            PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_UNSPECIFIED)
            PremiumPurchaseConfirmationStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
      }

      public override fun decode(reader: ProtoReader): PremiumPurchaseResult {
        // Each local starts at its proto3 default so that any field missing from the input decodes
        // to that default. When a tag repeats, the last occurrence overwrites the earlier ones.
        var status: PremiumPurchaseConfirmationStatus =
            PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_UNSPECIFIED
        var purchase_id: String = ""
        var lifecycle_state: String = ""
        var effective_expires_at_unix: Long = 0L
        var auto_renewing: Boolean = false
        var acknowledgement_pending: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A status number the enum adapter cannot map is stored as a varint unknown field
            // under tag 1, and status keeps its prior value, which is UNSPECIFIED if no earlier
            // tag 1 set it. On re-encode the UNSPECIFIED status is skipped while the unknown bytes
            // rewrite the raw number.
            1 -> try {
              status = PremiumPurchaseConfirmationStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> purchase_id = ProtoAdapter.STRING.decode(reader)
            3 -> lifecycle_state = ProtoAdapter.STRING.decode(reader)
            4 -> effective_expires_at_unix = ProtoAdapter.INT64.decode(reader)
            5 -> auto_renewing = ProtoAdapter.BOOL.decode(reader)
            6 -> acknowledgement_pending = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PremiumPurchaseResult(
          status = status,
          purchase_id = purchase_id,
          lifecycle_state = lifecycle_state,
          effective_expires_at_unix = effective_expires_at_unix,
          auto_renewing = auto_renewing,
          acknowledgement_pending = acknowledgement_pending,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so all six values are copied and only the unknown fields are
      // discarded.
      public override fun redact(`value`: PremiumPurchaseResult): PremiumPurchaseResult = PremiumPurchaseResult(
        status = value.status,
        purchase_id = value.purchase_id,
        lifecycle_state = value.lifecycle_state,
        effective_expires_at_unix = value.effective_expires_at_unix,
        auto_renewing = value.auto_renewing,
        acknowledgement_pending = value.acknowledgement_pending,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
