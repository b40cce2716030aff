/*
 * Holds a phone number string, a Provider enum value and an idempotency key as an immutable proto3
 * message with a default for every constructor argument. Its companion ADAPTER writes only
 * non-default fields, on tags 1, 2 and 4, followed by the saved unknown bytes. Decoding reads
 * those tags, sends tag 3 and any other tag to unknownFields, and treats a Provider number it
 * cannot map as unknown data instead of failing, so that number is preserved for re-encoding.
 */
package clientapi.payments.v1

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
 * Every argument has a default, so BeginPremiumPurchaseRequest() is an all-default message that
 * encodes to zero bytes.
 */
class BeginPremiumPurchaseRequest(
    @JvmField
    val phone_e164: String = "",
    @JvmField
    val provider: Provider = Provider.PROVIDER_UNSPECIFIED,
    @JvmField
    val idempotency_key: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<BeginPremiumPurchaseRequest, Nothing>(ADAPTER, unknownFields) {
    /**
     * Throws whenever called; change values by constructing a new instance with named arguments.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BeginPremiumPurchaseRequest) return false
        if (unknownFields != other.unknownFields) return false
        if (phone_e164 != other.phone_e164) return false
        if (provider != other.provider) return false
        if (idempotency_key != other.idempotency_key) return false
        return true
    }

    override fun hashCode(): Int {
        // Computed once and cached in the base class; since 0 marks an empty cache, a hash of
        // exactly 0 is recomputed each time.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + phone_e164.hashCode()
            result = result * 37 + provider.hashCode()
            result = result * 37 + idempotency_key.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "phone_e164=${sanitize(phone_e164)}"
        // provider prints through its own toString without sanitize, while the two strings are
        // escaped.
        result += "provider=$provider"
        result += "idempotency_key=${sanitize(idempotency_key)}"
        return result.joinToString(prefix = "BeginPremiumPurchaseRequest{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<BeginPremiumPurchaseRequest> = object :
                ProtoAdapter<BeginPremiumPurchaseRequest>(
            FieldEncoding.LENGTH_DELIMITED,
            BeginPremiumPurchaseRequest::class,
            "type.googleapis.com/clientapi.payments.v1.BeginPremiumPurchaseRequest",
            Syntax.PROTO_3,
            null,
            "clientapi/payments/v1/payments.proto"
        ) {
            override fun encodedSize(value: BeginPremiumPurchaseRequest): Int {
                var size = value.unknownFields.size
                if (value.phone_e164 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.phone_e164)
                // Provider is left out when it equals PROVIDER_UNSPECIFIED, the same value decode
                // starts from.
                if (value.provider != Provider.PROVIDER_UNSPECIFIED) size +=
                        Provider.ADAPTER.encodedSizeWithTag(2, value.provider)
                // Tag 4 with length-delimited encoding gives key byte 34, so a 36-character key
                // adds 1 + 1 + 36 = 38 bytes.
                if (value.idempotency_key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
                        value.idempotency_key)
                return size
            }

            override fun encode(writer: ProtoWriter, value: BeginPremiumPurchaseRequest) {
                if (value.phone_e164 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.phone_e164)
                if (value.provider != Provider.PROVIDER_UNSPECIFIED) Provider.ADAPTER.encodeWithTag(writer, 2,
                        value.provider)
                if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
                        value.idempotency_key)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: BeginPremiumPurchaseRequest) {
                writer.writeBytes(value.unknownFields)
                // Reverse order of unknown bytes, tag 4, tag 2, tag 1 leaves the finished buffer
                // reading 1, 2, 4, then unknown bytes, as in the forward encode.
                if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.idempotency_key)
                if (value.provider != Provider.PROVIDER_UNSPECIFIED) Provider.ADAPTER.encodeWithTag(writer, 2,
                        value.provider)
                if (value.phone_e164 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.phone_e164)
            }

            override fun decode(reader: ProtoReader): BeginPremiumPurchaseRequest {
                var phone_e164: String = ""
                var provider: Provider = Provider.PROVIDER_UNSPECIFIED
                var idempotency_key: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> phone_e164 = ProtoAdapter.STRING.decode(reader)
                        // For a number Provider cannot map, such as 99, decode throws; the catch
                        // stores tag 2 with varint 99 in unknownFields, provider keeps its earlier
                        // value (PROVIDER_UNSPECIFIED unless a previous tag 2 was read), and
                        // re-encoding writes 99 after the known fields.
                        2 -> try {
                            provider = Provider.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unknown enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Tag 3 has no branch, so it falls to the else branch like any other
                        // unknown tag.
                        4 -> idempotency_key = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return BeginPremiumPurchaseRequest(
                    phone_e164 = phone_e164,
                    provider = provider,
                    idempotency_key = idempotency_key,
                    unknownFields = unknownFields
                )
            }

            // No field is marked redacted, so the phone number and key stay as they are and only
            // unknownFields is emptied.
            override fun redact(value: BeginPremiumPurchaseRequest): BeginPremiumPurchaseRequest =
                BeginPremiumPurchaseRequest(
                    phone_e164 = value.phone_e164,
                    provider = value.provider,
                    idempotency_key = value.idempotency_key,
                    unknownFields = ByteString.EMPTY
                )
        }
    }
}
