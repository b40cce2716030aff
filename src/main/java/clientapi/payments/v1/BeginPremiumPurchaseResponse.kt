/*
 * Holds the proto3 response for beginning a premium purchase and converts it to and from the
 * protobuf wire format through the Wire library. The companion ADAPTER does all size calculation,
 * encoding, decoding and redaction, while equals, hashCode and toString work over the same eight
 * fields plus any retained unknown fields. A field equal to its proto3 default (an UNSPECIFIED
 * enum constant, an empty string or zero) is never written, and decode starts from those same
 * defaults, so an absent field and a default field read back identically. There is no builder, so
 * instances come from the constructor, from decode or from redact.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * unknownFields holds the bytes of tags this class does not recognise; decode fills it and both
 * encoders write it back, so a decode and re-encode keeps them. It has no default here, so callers
 * pass ByteString.EMPTY when there are none.
 */
public class BeginPremiumPurchaseResponse(
  public val status: PremiumPurchaseBeginStatus,
  public val purchase_id: String,
  public val provider: Provider,
  public val product_id: String,
  public val confirmation_deadline_unix: Long,
  public val app_account_token: String,
  public val obfuscated_external_account_id: String,
  public val base_plan_id: String,
  unknownFields: ByteString,
) : Message<BeginPremiumPurchaseResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The builder type argument is Nothing, so any call throws AssertionError; create a new instance
   * through the constructor instead.
   */
  public override fun newBuilder(): Nothing = throw AssertionError()

  /**
   * unknownFields is compared as well, so two responses with equal declared fields but different
   * retained unknown bytes are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeginPremiumPurchaseResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (purchase_id != other.purchase_id) return false
    if (provider != other.provider) return false
    if (product_id != other.product_id) return false
    if (confirmation_deadline_unix != other.confirmation_deadline_unix) return false
    if (app_account_token != other.app_account_token) return false
    if (obfuscated_external_account_id != other.obfuscated_external_account_id) return false
    if (base_plan_id != other.base_plan_id) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
   * combined value that comes out as 0 is worked out again on every call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + purchase_id.hashCode()
      result = result * 37 + provider.hashCode()
      result = result * 37 + product_id.hashCode()
      result = result * 37 + confirmation_deadline_unix.hashCode()
      result = result * 37 + app_account_token.hashCode()
      result = result * 37 + obfuscated_external_account_id.hashCode()
      result = result * 37 + base_plan_id.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Every field is listed, defaults included; string fields go through Wire's sanitize, while the
   * enums and the Long are printed as they are.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    result += """purchase_id=${sanitize(purchase_id)}"""
    result += """provider=$provider"""
    result += """product_id=${sanitize(product_id)}"""
    result += """confirmation_deadline_unix=$confirmation_deadline_unix"""
    result += """app_account_token=${sanitize(app_account_token)}"""
    result += """obfuscated_external_account_id=${sanitize(obfuscated_external_account_id)}"""
    result += """base_plan_id=${sanitize(base_plan_id)}"""
    return result.joinToString(prefix = "BeginPremiumPurchaseResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<BeginPremiumPurchaseResponse> = object : ProtoAdapter<BeginPremiumPurchaseResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      BeginPremiumPurchaseResponse::class, 
      "type.googleapis.com/clientapi.payments.v1.BeginPremiumPurchaseResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      // This must skip exactly the fields that encode skips, because the size is used as the
      // length prefix when the message is nested. For example, a response whose only non-default
      // field is purchase_id = "ab" costs one tag byte, one length byte and two data bytes, 4 in
      // all, plus unknownFields.size.
      override fun encodedSize(`value`: BeginPremiumPurchaseResponse): Int {
        var result = value.unknownFields.size
        if (value.status != PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_UNSPECIFIED) {
          result += PremiumPurchaseBeginStatus.ADAPTER.encodedSizeWithTag(1, value.status)
        }
        if (value.purchase_id != "") {
          result += ProtoAdapter.STRING.encodedSizeWithTag(2, value.purchase_id)
        }
        if (value.provider != Provider.PROVIDER_UNSPECIFIED) {
          result += Provider.ADAPTER.encodedSizeWithTag(3, value.provider)
        }
        if (value.product_id != "") {
          result += ProtoAdapter.STRING.encodedSizeWithTag(4, value.product_id)
        }
        // 0L is the int64 default, so a zero deadline adds no bytes and decodes back as 0.
        if (value.confirmation_deadline_unix != 0L) {
          result += ProtoAdapter.INT64.encodedSizeWithTag(5, value.confirmation_deadline_unix)
        }
        if (value.app_account_token != "") {
          result += ProtoAdapter.STRING.encodedSizeWithTag(6, value.app_account_token)
        }
        if (value.obfuscated_external_account_id != "") {
          result += ProtoAdapter.STRING.encodedSizeWithTag(7, value.obfuscated_external_account_id)
        }
        if (value.base_plan_id != "") {
          result += ProtoAdapter.STRING.encodedSizeWithTag(8, value.base_plan_id)
        }
        return result
      }

      // Fields are written in ascending tag order, and the retained unknown bytes go last.
      override fun encode(writer: ProtoWriter, `value`: BeginPremiumPurchaseResponse) {
        if (value.status != PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_UNSPECIFIED) {
          PremiumPurchaseBeginStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        }
        if (value.purchase_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 2, value.purchase_id)
        }
        if (value.provider != Provider.PROVIDER_UNSPECIFIED) {
          Provider.ADAPTER.encodeWithTag(writer, 3, value.provider)
        }
        if (value.product_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 4, value.product_id)
        }
        if (value.confirmation_deadline_unix != 0L) {
          ProtoAdapter.INT64.encodeWithTag(writer, 5, value.confirmation_deadline_unix)
        }
        if (value.app_account_token != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 6, value.app_account_token)
        }
        if (value.obfuscated_external_account_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 7, value.obfuscated_external_account_id)
        }
        if (value.base_plan_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 8, value.base_plan_id)
        }
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end backward. Writing unknownFields first and
      // then tags 8 down to 1 gives the same byte order as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, `value`: BeginPremiumPurchaseResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.base_plan_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 8, value.base_plan_id)
        }
        if (value.obfuscated_external_account_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 7, value.obfuscated_external_account_id)
        }
        if (value.app_account_token != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 6, value.app_account_token)
        }
        if (value.confirmation_deadline_unix != 0L) {
          ProtoAdapter.INT64.encodeWithTag(writer, 5, value.confirmation_deadline_unix)
        }
        if (value.product_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 4, value.product_id)
        }
        if (value.provider != Provider.PROVIDER_UNSPECIFIED) {
          Provider.ADAPTER.encodeWithTag(writer, 3, value.provider)
        }
        if (value.purchase_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 2, value.purchase_id)
        }
        if (value.status != PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_UNSPECIFIED) {
          PremiumPurchaseBeginStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        }
      }

      // Each local starts at its proto3 default and is overwritten whenever its tag is read, so a
      // repeated tag keeps its last value.
      override fun decode(reader: ProtoReader): BeginPremiumPurchaseResponse {
        var status: PremiumPurchaseBeginStatus = PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_UNSPECIFIED
        var purchase_id: String = ""
        var provider: Provider = Provider.PROVIDER_UNSPECIFIED
        var product_id: String = ""
        var confirmation_deadline_unix: Long = 0L
        var app_account_token: String = ""
        var obfuscated_external_account_id: String = ""
        var base_plan_id: String = ""
        // forEachTag returns the bytes collected by readUnknownField and addUnknownField, and
        // these become the new message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number with no matching constant raises EnumConstantNotFoundException. The
            // number is kept as an unknown VARINT field so re-encoding writes it back, and status
            // stays UNSPECIFIED.
            1 -> try {
              status = PremiumPurchaseBeginStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> purchase_id = ProtoAdapter.STRING.decode(reader)
            // Handled the same way as tag 1: an unrecognised provider number is kept as an unknown
            // field, and provider stays PROVIDER_UNSPECIFIED.
            3 -> try {
              provider = Provider.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> product_id = ProtoAdapter.STRING.decode(reader)
            5 -> confirmation_deadline_unix = ProtoAdapter.INT64.decode(reader)
            6 -> app_account_token = ProtoAdapter.STRING.decode(reader)
            7 -> obfuscated_external_account_id = ProtoAdapter.STRING.decode(reader)
            8 -> base_plan_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return BeginPremiumPurchaseResponse(
          status = status,
          purchase_id = purchase_id,
          provider = provider,
          product_id = product_id,
          confirmation_deadline_unix = confirmation_deadline_unix,
          app_account_token = app_account_token,
          obfuscated_external_account_id = obfuscated_external_account_id,
          base_plan_id = base_plan_id,
          unknownFields = unknownFields
        )
      }

      // Every declared field is copied unchanged and only unknownFields is dropped, so the
      // redacted copy still contains all ids and tokens.
      override fun redact(`value`: BeginPremiumPurchaseResponse): BeginPremiumPurchaseResponse = BeginPremiumPurchaseResponse(
        status = value.status,
        purchase_id = value.purchase_id,
        provider = value.provider,
        product_id = value.product_id,
        confirmation_deadline_unix = value.confirmation_deadline_unix,
        app_account_token = value.app_account_token,
        obfuscated_external_account_id = value.obfuscated_external_account_id,
        base_plan_id = value.base_plan_id,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
