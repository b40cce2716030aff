/*
 * Holds one payment-creation request as an immutable proto3 message with five scalar fields, and
 * its companion ADAPTER turns it into protobuf bytes and back. The size, both encode paths and
 * decode must agree on tags 1 to 5 and on skipping defaults. Empty strings and
 * PROVIDER_UNSPECIFIED are never written, and decode returns them when a tag is absent. Tags the
 * decoder does not know, and provider numbers that the Provider enum cannot map, are kept in
 * unknownFields and written again on encode.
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
 * Creates a payment for a product with the given provider.
 */
class CreatePaymentRequest(
    @JvmField
    val product_type: String = "",
    @JvmField
    val product_id: String = "",
    @JvmField
    val provider: Provider = Provider.PROVIDER_UNSPECIFIED,
    @JvmField
    val source: String = "",
    @JvmField
    val idempotency_key: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CreatePaymentRequest, Nothing>(ADAPTER, unknownFields) {
    /**
     * Always throws AssertionError, so a changed copy has to be built with the constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CreatePaymentRequest) return false
        // Unrecognised bytes count toward equality, so requests that differ only in unknownFields
        // are not equal.
        if (unknownFields != other.unknownFields) return false
        if (product_type != other.product_type) return false
        if (product_id != other.product_id) return false
        if (provider != other.provider) return false
        if (source != other.source) return false
        if (idempotency_key != other.idempotency_key) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses the hashCode field cached by Message, where 0 means not computed yet. A hash that
        // really equals 0 is therefore recomputed on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Folds the fields in constructor order as result * 37 + fieldHash. For example, a
            // running value of 2 and a field hash of 5 give 2 * 37 + 5 = 79.
            result = result * 37 + product_type.hashCode()
            result = result * 37 + product_id.hashCode()
            result = result * 37 + provider.hashCode()
            result = result * 37 + source.hashCode()
            result = result * 37 + idempotency_key.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """product_type=${sanitize(product_type)}"""
        result += """product_id=${sanitize(product_id)}"""
        // provider is printed with its own toString rather than sanitize, since it is not a
        // string.
        result += """provider=$provider"""
        result += """source=${sanitize(source)}"""
        result += """idempotency_key=${sanitize(idempotency_key)}"""
        return result.joinToString(
            prefix = "CreatePaymentRequest{",
            separator = ", ",
            postfix = "}",
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CreatePaymentRequest> = object :
            ProtoAdapter<CreatePaymentRequest>(
                FieldEncoding.LENGTH_DELIMITED, 
                CreatePaymentRequest::class, 
                "type.googleapis.com/clientapi.payments.v1.CreatePaymentRequest", 
                Syntax.PROTO_3, 
                null, 
                "clientapi/payments/v1/payments.proto"
            ) {
            override fun encodedSize(value: CreatePaymentRequest): Int {
                var size = value.unknownFields.size
                if (value.product_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.product_type)
                if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.product_id)
                // Only non-default values are counted, mirroring the conditions in both encode
                // methods. Changing one check without the others makes the stated size differ from
                // the bytes written.
                if (value.provider != Provider.PROVIDER_UNSPECIFIED) size += Provider.ADAPTER.encodedSizeWithTag(3, value.provider)
                if (value.source != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.source)
                if (value.idempotency_key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.idempotency_key)
                return size
            }

            override fun encode(writer: ProtoWriter, value: CreatePaymentRequest) {
                if (value.product_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_type)
                if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.product_id)
                if (value.provider != Provider.PROVIDER_UNSPECIFIED) Provider.ADAPTER.encodeWithTag(writer, 3, value.provider)
                if (value.source != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.source)
                if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.idempotency_key)
                // Unknown fields are written after all known fields, including any provider number
                // that decode kept.
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: CreatePaymentRequest) {
                // The reverse writer fills its buffer from the end, so fields are written from tag
                // 5 down to 1. The output still reads 1 to 5 and then unknown fields, the same as
                // the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.idempotency_key)
                if (value.source != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.source)
                if (value.provider != Provider.PROVIDER_UNSPECIFIED) Provider.ADAPTER.encodeWithTag(writer, 3, value.provider)
                if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.product_id)
                if (value.product_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_type)
            }

            override fun decode(reader: ProtoReader): CreatePaymentRequest {
                var product_type = ""
                var product_id = ""
                var provider = Provider.PROVIDER_UNSPECIFIED
                var source = ""
                var idempotency_key = ""
                // Each tag is read in turn until the message ends. A repeated tag overwrites the
                // earlier value, and readUnknownField collects all other tags into the returned
                // bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> product_type = ProtoAdapter.STRING.decode(reader)
                        2 -> product_id = ProtoAdapter.STRING.decode(reader)
                        // A provider number that the Provider enum cannot map throws
                        // EnumConstantNotFoundException. Catching it leaves provider at
                        // PROVIDER_UNSPECIFIED and records the raw number as a varint under tag 3.
                        // For example, if 99 has no constant, tag 3 with value 99 decodes to
                        // PROVIDER_UNSPECIFIED, and 99 is written again from unknownFields.
                        3 -> try {
                            provider = Provider.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> source = ProtoAdapter.STRING.decode(reader)
                        5 -> idempotency_key = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CreatePaymentRequest(
                    product_type = product_type,
                    product_id = product_id,
                    provider = provider,
                    source = source,
                    idempotency_key = idempotency_key,
                    unknownFields = unknownFields
                )
            }

            // Copies all five fields unchanged and drops only the unknown fields.
            override fun redact(value: CreatePaymentRequest): CreatePaymentRequest = CreatePaymentRequest(
                product_type = value.product_type,
                product_id = value.product_id,
                provider = value.provider,
                source = value.source,
                idempotency_key = value.idempotency_key,
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
