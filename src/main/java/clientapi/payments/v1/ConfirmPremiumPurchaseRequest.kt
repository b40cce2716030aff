/*
 * Holds one purchase confirmation as an immutable proto3 message, and its companion ADAPTER turns
 * it into protobuf bytes and back. Every instance, including each one built by decode, passes
 * through the init check, so at most one of the two store proofs is set. The size, encode and
 * decode steps share tags 1 to 4. Empty strings and null proofs are left off the wire and come
 * back as defaults, while tags the decoder does not know are kept in unknownFields and written
 * again after the known fields.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.countNonNull
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Confirms a store-side purchase proof; app_store and google_play are mutually exclusive.
 */
class ConfirmPremiumPurchaseRequest(
    @JvmField
    val purchase_id: String = "",
    @kotlin.jvm.JvmField
    val app_store: PremiumAppStoreProof? = null,
    @kotlin.jvm.JvmField
    val google_play: PremiumGooglePlayProof? = null,
    @JvmField
    val idempotency_key: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ConfirmPremiumPurchaseRequest, Nothing>(ADAPTER, unknownFields) {
    init {
        // Breaking this rule throws IllegalArgumentException. Because decode builds its result
        // through this constructor, bytes that carry both tag 2 and tag 3 make decode fail instead
        // of picking one of them.
        require(countNonNull(app_store, google_play) <= 1) {
            "At most one of app_store, google_play may be non-null"
        }
    }

    /**
     * Calling this always throws AssertionError, so a changed copy has to be built with the
     * constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ConfirmPremiumPurchaseRequest) return false
        // Unknown fields take part in equality, so two requests with equal known fields but
        // different unrecognised bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (purchase_id != other.purchase_id) return false
        if (app_store != other.app_store) return false
        if (google_play != other.google_play) return false
        if (idempotency_key != other.idempotency_key) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is the cached field inherited from Message, and zero means it has not been
        // computed yet. A hash that really comes out as 0 is therefore recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + purchase_id.hashCode()
            result = result * 37 + (app_store?.hashCode() ?: 0)
            result = result * 37 + (google_play?.hashCode() ?: 0)
            result = result * 37 + idempotency_key.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """purchase_id=${sanitize(purchase_id)}"""
        if (app_store != null) result += """app_store=$app_store"""
        if (google_play != null) result += """google_play=$google_play"""
        result += """idempotency_key=${sanitize(idempotency_key)}"""
        return result.joinToString(
            prefix = "ConfirmPremiumPurchaseRequest{",
            separator = ", ",
            postfix = "}",
        )
    }

    companion object {
        /**
         * Reads and writes this message as a length-delimited proto3 type under the given type
         * URL, declared in payments.proto.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<ConfirmPremiumPurchaseRequest> = object :
            ProtoAdapter<ConfirmPremiumPurchaseRequest>(
                FieldEncoding.LENGTH_DELIMITED, 
                ConfirmPremiumPurchaseRequest::class, 
                "type.googleapis.com/clientapi.payments.v1.ConfirmPremiumPurchaseRequest", 
                Syntax.PROTO_3, 
                null, 
                "clientapi/payments/v1/payments.proto"
            ) {
            override fun encodedSize(value: ConfirmPremiumPurchaseRequest): Int {
                var size = value.unknownFields.size
                if (value.purchase_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.purchase_id)
                // A null proof adds no bytes here, matching encode, which writes nothing for it;
                // the size must equal what encode writes.
                size += PremiumAppStoreProof.ADAPTER.encodedSizeWithTag(2, value.app_store)
                size += PremiumGooglePlayProof.ADAPTER.encodedSizeWithTag(3, value.google_play)
                if (value.idempotency_key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.idempotency_key)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ConfirmPremiumPurchaseRequest) {
                // Field 4 is written before fields 2 and 3. The reverse writer produces the same
                // order, so both paths give identical bytes: 1, 4, 2, 3, then unknown fields.
                if (value.purchase_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.purchase_id)
                if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.idempotency_key)
                PremiumAppStoreProof.ADAPTER.encodeWithTag(writer, 2, value.app_store)
                PremiumGooglePlayProof.ADAPTER.encodeWithTag(writer, 3, value.google_play)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: ConfirmPremiumPurchaseRequest) {
                // A ReverseProtoWriter builds its output back to front. The unknown fields written
                // first therefore end up last, and these steps run in the opposite order of the
                // forward encode.
                writer.writeBytes(value.unknownFields)
                PremiumGooglePlayProof.ADAPTER.encodeWithTag(writer, 3, value.google_play)
                PremiumAppStoreProof.ADAPTER.encodeWithTag(writer, 2, value.app_store)
                if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.idempotency_key)
                if (value.purchase_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.purchase_id)
            }

            override fun decode(reader: ProtoReader): ConfirmPremiumPurchaseRequest {
                var purchase_id = ""
                var app_store: PremiumAppStoreProof? = null
                var google_play: PremiumGooglePlayProof? = null
                var idempotency_key = ""
                // forEachTag reads every tag until the message ends and returns the bytes
                // collected by readUnknownField. If a tag repeats, the later value replaces the
                // earlier one.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> purchase_id = ProtoAdapter.STRING.decode(reader)
                        2 -> app_store = PremiumAppStoreProof.ADAPTER.decode(reader)
                        3 -> google_play = PremiumGooglePlayProof.ADAPTER.decode(reader)
                        4 -> idempotency_key = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Strings that are absent from the input stay empty and absent proofs stay null,
                // matching what encode leaves out.
                return ConfirmPremiumPurchaseRequest(
                    purchase_id = purchase_id,
                    app_store = app_store,
                    google_play = google_play,
                    idempotency_key = idempotency_key,
                    unknownFields = unknownFields
                )
            }

            // Keeps purchase_id and idempotency_key as they are, passes each present proof through
            // its own adapter's redact, and discards unknown fields.
            override fun redact(value: ConfirmPremiumPurchaseRequest): ConfirmPremiumPurchaseRequest = ConfirmPremiumPurchaseRequest(
                purchase_id = value.purchase_id,
                app_store = value.app_store?.let(PremiumAppStoreProof.ADAPTER::redact),
                google_play = value.google_play?.let(PremiumGooglePlayProof.ADAPTER::redact),
                idempotency_key = value.idempotency_key,
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
