/*
 * Holds one subscription offer as an immutable protobuf message and converts it to and from the
 * proto3 wire format through the Wire library. The class stores fifteen typed fields plus the raw
 * bytes of anything it could not map, and equals, hashCode and toString all work over those same
 * fields. The companion ADAPTER does all byte work: encodedSize and both encode methods skip each
 * field left at its proto3 default, decode starts from those defaults and overwrites whatever tags
 * arrive, and redact rebuilds the message. Money, SubscriptionType and PaymentProvider each supply
 * their own adapter, which this one calls for tags 3, 5, 6, 7 and 13.
 */
package clientapi.subscriptions.v1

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
 * Every constructor argument is required. Only price, list_price and monthly_price are nullable,
 * and null there means the field is absent on the wire rather than a zero amount. unknownFields
 * carries bytes for tags this class has no field for, and enum numbers it could not map, so they
 * survive a decode followed by a re-encode.
 */
class SubscriptionOffer(
    val product_type: String,
    val product_id: String,
    val subscription_type: SubscriptionType,
    val period_months: Int,
    val price: Money?,
    val list_price: Money?,
    val monthly_price: Money?,
    val discount_percent: Int,
    val title: String,
    val description: String,
    val icon_url: String,
    val enabled: Boolean,
    val provider: PaymentProvider,
    val provider_product_id: String,
    val base_plan_id: String,
    unknownFields: ByteString,
) : Message<SubscriptionOffer, Nothing>(ADAPTER, unknownFields) {
    // Builders are not supported for this message.
    @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

    /**
     * Compares unknownFields before any known field, so two offers with identical visible fields
     * but different unrecognised bytes are not equal. The nested Money values are compared through
     * their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SubscriptionOffer) return false
        if (unknownFields != other.unknownFields) return false
        if (product_type != other.product_type) return false
        if (product_id != other.product_id) return false
        if (subscription_type != other.subscription_type) return false
        if (period_months != other.period_months) return false
        if (price != other.price) return false
        if (list_price != other.list_price) return false
        if (monthly_price != other.monthly_price) return false
        if (discount_percent != other.discount_percent) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (icon_url != other.icon_url) return false
        if (enabled != other.enabled) return false
        if (provider != other.provider) return false
        if (provider_product_id != other.provider_product_id) return false
        if (base_plan_id != other.base_plan_id) return false
        return true
    }

    /**
     * The hash is cached in the base class's hashCode slot, where 0 means not yet computed. An
     * offer whose hash really works out to 0 is recomputed on each call, which gives the same
     * answer because every field is immutable.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        // Each step multiplies the running value by 37 and adds the next field's hash, so field
        // order matters. For example, if the running value is 2 and product_id hashes to 5, that
        // step gives 2 * 37 + 5 = 79.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + product_type.hashCode()
            result = result * 37 + product_id.hashCode()
            result = result * 37 + subscription_type.hashCode()
            result = result * 37 + period_months.hashCode()
            // A null Money field contributes 0, the same contribution as a Money whose hash is 0.
            result = result * 37 + (price?.hashCode() ?: 0)
            result = result * 37 + (list_price?.hashCode() ?: 0)
            result = result * 37 + (monthly_price?.hashCode() ?: 0)
            result = result * 37 + discount_percent.hashCode()
            result = result * 37 + title.hashCode()
            result = result * 37 + description.hashCode()
            result = result * 37 + icon_url.hashCode()
            result = result * 37 + enabled.hashCode()
            result = result * 37 + provider.hashCode()
            result = result * 37 + provider_product_id.hashCode()
            result = result * 37 + base_plan_id.hashCode()
            // The cache is written only after every field has been folded in, so no caller sees a
            // partial value.
            super.hashCode = result
        }
        return result
    }

    /**
     * Builds output such as SubscriptionOffer{product_type=..., product_id=..., ...}. String
     * fields go through sanitize before being printed, the enums and the enabled flag print as
     * they are, and each Money prints through its own toString.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """product_type=${sanitize(product_type)}"""
        result += """product_id=${sanitize(product_id)}"""
        result += """subscription_type=$subscription_type"""
        result += """period_months=$period_months"""
        // The three nullable prices are listed only when set, so a missing entry in the output
        // means null, not zero.
        if (price != null) result += """price=$price"""
        if (list_price != null) result += """list_price=$list_price"""
        if (monthly_price != null) result += """monthly_price=$monthly_price"""
        result += """discount_percent=$discount_percent"""
        result += """title=${sanitize(title)}"""
        result += """description=${sanitize(description)}"""
        result += """icon_url=${sanitize(icon_url)}"""
        result += """enabled=$enabled"""
        result += """provider=$provider"""
        result += """provider_product_id=${sanitize(provider_product_id)}"""
        result += """base_plan_id=${sanitize(base_plan_id)}"""
        return result.joinToString(prefix = "SubscriptionOffer{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * The single codec for this message; JvmField exposes it to Java as a plain static field.
         * LENGTH_DELIMITED is the wire encoding used when an offer is embedded in another message.
         * The type URL names it inside an Any, and the last argument names the proto file it comes
         * from.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<SubscriptionOffer> = object : ProtoAdapter<SubscriptionOffer>(
            FieldEncoding.LENGTH_DELIMITED,
            SubscriptionOffer::class,
            "type.googleapis.com/clientapi.subscriptions.v1.SubscriptionOffer",
            Syntax.PROTO_3,
            null,
            "clientapi/subscriptions/v1/subscriptions.proto"
        ) {
            // Returns the exact byte count that encode will write, so it must skip exactly the
            // same default-valued fields. If the two disagree, the length prefix written for an
            // enclosing message is wrong. For example, a title of "Pro" at tag 9 adds one tag
            // byte, one length byte and three content bytes, for 5.
            override fun encodedSize(value: SubscriptionOffer): Int {
                var size = value.unknownFields.size
                if (value.product_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.product_type)
                if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.product_id)
                if (value.subscription_type != SubscriptionType.SUBSCRIPTION_TYPE_UNSPECIFIED) size += SubscriptionType.ADAPTER.encodedSizeWithTag(3, value.subscription_type)
                if (value.period_months != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.period_months)
                if (value.price != null) size += Money.ADAPTER.encodedSizeWithTag(5, value.price)
                if (value.list_price != null) size += Money.ADAPTER.encodedSizeWithTag(6, value.list_price)
                if (value.monthly_price != null) size += Money.ADAPTER.encodedSizeWithTag(7, value.monthly_price)
                // A negative period_months or discount_percent is still written, and INT32 spends
                // ten bytes on any negative value.
                if (value.discount_percent != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(8, value.discount_percent)
                if (value.title != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.title)
                if (value.description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.description)
                if (value.icon_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(11, value.icon_url)
                // enabled is counted only when true, since false is the proto3 default and is left
                // off the wire.
                if (value.enabled) size += ProtoAdapter.BOOL.encodedSizeWithTag(12, value.enabled)
                if (value.provider != PaymentProvider.PAYMENT_PROVIDER_UNSPECIFIED) size += PaymentProvider.ADAPTER.encodedSizeWithTag(13, value.provider)
                if (value.provider_product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(14, value.provider_product_id)
                if (value.base_plan_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(15, value.base_plan_id)
                return size
            }

            // Writes the known fields in ascending tag order and appends the preserved unknown
            // bytes last. A decoded and re-encoded offer therefore places unrecognised fields
            // after the known ones, whatever their original position.
            override fun encode(writer: ProtoWriter, value: SubscriptionOffer) {
                if (value.product_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_type)
                if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.product_id)
                if (value.subscription_type != SubscriptionType.SUBSCRIPTION_TYPE_UNSPECIFIED) SubscriptionType.ADAPTER.encodeWithTag(writer, 3, value.subscription_type)
                if (value.period_months != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.period_months)
                if (value.price != null) Money.ADAPTER.encodeWithTag(writer, 5, value.price)
                if (value.list_price != null) Money.ADAPTER.encodeWithTag(writer, 6, value.list_price)
                if (value.monthly_price != null) Money.ADAPTER.encodeWithTag(writer, 7, value.monthly_price)
                if (value.discount_percent != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.discount_percent)
                if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.title)
                if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.description)
                if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.icon_url)
                if (value.enabled) ProtoAdapter.BOOL.encodeWithTag(writer, 12, value.enabled)
                if (value.provider != PaymentProvider.PAYMENT_PROVIDER_UNSPECIFIED) PaymentProvider.ADAPTER.encodeWithTag(writer, 13, value.provider)
                if (value.provider_product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.provider_product_id)
                if (value.base_plan_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.base_plan_id)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter builds the output from the end backwards, so these steps mirror
            // the forward encode exactly. The final bytes come out in the same order: tags 1 to 15
            // ascending, then the unknown bytes. A new field has to be added at the matching
            // mirrored position in both methods.
            override fun encode(writer: ReverseProtoWriter, value: SubscriptionOffer) {
                writer.writeBytes(value.unknownFields)
                if (value.base_plan_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.base_plan_id)
                if (value.provider_product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.provider_product_id)
                if (value.provider != PaymentProvider.PAYMENT_PROVIDER_UNSPECIFIED) PaymentProvider.ADAPTER.encodeWithTag(writer, 13, value.provider)
                if (value.enabled) ProtoAdapter.BOOL.encodeWithTag(writer, 12, value.enabled)
                if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.icon_url)
                if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.description)
                if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.title)
                if (value.discount_percent != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.discount_percent)
                if (value.monthly_price != null) Money.ADAPTER.encodeWithTag(writer, 7, value.monthly_price)
                if (value.list_price != null) Money.ADAPTER.encodeWithTag(writer, 6, value.list_price)
                if (value.price != null) Money.ADAPTER.encodeWithTag(writer, 5, value.price)
                if (value.period_months != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.period_months)
                if (value.subscription_type != SubscriptionType.SUBSCRIPTION_TYPE_UNSPECIFIED) SubscriptionType.ADAPTER.encodeWithTag(writer, 3, value.subscription_type)
                if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.product_id)
                if (value.product_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_type)
            }

            // Each local starts at the proto3 default, so a tag missing from the input yields an
            // empty string, 0, false, the UNSPECIFIED enum constant or null. A tag that appears
            // twice simply overwrites the earlier value, and that includes the Money fields, which
            // are replaced rather than merged.
            override fun decode(reader: ProtoReader): SubscriptionOffer {
                var product_type: String = ""
                var product_id: String = ""
                var subscription_type: SubscriptionType = SubscriptionType.SUBSCRIPTION_TYPE_UNSPECIFIED
                var period_months: Int = 0
                var price: Money? = null
                var list_price: Money? = null
                var monthly_price: Money? = null
                var discount_percent: Int = 0
                var title: String = ""
                var description: String = ""
                var icon_url: String = ""
                var enabled: Boolean = false
                var provider: PaymentProvider = PaymentProvider.PAYMENT_PROVIDER_UNSPECIFIED
                var provider_product_id: String = ""
                var base_plan_id: String = ""
                // forEachTag calls the block once per tag in the input and returns the bytes
                // gathered by addUnknownField and readUnknownField as the new message's unknown
                // fields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> product_type = ProtoAdapter.STRING.decode(reader)
                        2 -> product_id = ProtoAdapter.STRING.decode(reader)
                        // If the number on the wire has no SubscriptionType constant, the number
                        // is kept as a varint unknown field under tag 3 and subscription_type
                        // keeps its earlier value. For example, an unmapped 99 is re-encoded after
                        // the known fields, not at tag 3's usual place.
                        3 -> try {
                            subscription_type = SubscriptionType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> period_months = ProtoAdapter.INT32.decode(reader)
                        5 -> price = Money.ADAPTER.decode(reader)
                        6 -> list_price = Money.ADAPTER.decode(reader)
                        7 -> monthly_price = Money.ADAPTER.decode(reader)
                        8 -> discount_percent = ProtoAdapter.INT32.decode(reader)
                        9 -> title = ProtoAdapter.STRING.decode(reader)
                        10 -> description = ProtoAdapter.STRING.decode(reader)
                        11 -> icon_url = ProtoAdapter.STRING.decode(reader)
                        12 -> enabled = ProtoAdapter.BOOL.decode(reader)
                        // Same handling as tag 3: an unmapped PaymentProvider number is kept as an
                        // unknown varint under tag 13, and provider stays as it was.
                        13 -> try {
                            provider = PaymentProvider.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        14 -> provider_product_id = ProtoAdapter.STRING.decode(reader)
                        15 -> base_plan_id = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The message is built only after the whole input has been read, so a tag
                // appearing late still overrides one read earlier.
                return SubscriptionOffer(
                    product_type = product_type,
                    product_id = product_id,
                    subscription_type = subscription_type,
                    period_months = period_months,
                    price = price,
                    list_price = list_price,
                    monthly_price = monthly_price,
                    discount_percent = discount_percent,
                    title = title,
                    description = description,
                    icon_url = icon_url,
                    enabled = enabled,
                    provider = provider,
                    provider_product_id = provider_product_id,
                    base_plan_id = base_plan_id,
                    unknownFields = unknownFields
                )
            }

            // Copies every string, number, enum and flag unchanged and runs each non-null Money
            // through Money's own redact. A null price stays null through the ?.let. The unknown
            // bytes are always dropped, so whatever they held does not appear in the redacted
            // copy.
            override fun redact(value: SubscriptionOffer): SubscriptionOffer = SubscriptionOffer(
                product_type = value.product_type,
                product_id = value.product_id,
                subscription_type = value.subscription_type,
                period_months = value.period_months,
                price = value.price?.let(Money.ADAPTER::redact),
                list_price = value.list_price?.let(Money.ADAPTER::redact),
                monthly_price = value.monthly_price?.let(Money.ADAPTER::redact),
                discount_percent = value.discount_percent,
                title = value.title,
                description = value.description,
                icon_url = value.icon_url,
                enabled = value.enabled,
                provider = value.provider,
                provider_product_id = value.provider_product_id,
                base_plan_id = value.base_plan_id,
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
