/*
 * Carries a product identifier and an account token as an immutable proto3 message whose companion
 * ADAPTER sizes, writes and reads its bytes. encodedSize has to count exactly what encode writes,
 * since a length-delimited parent writes this length before the body; both skip empty strings and
 * add the raw unknownFields bytes. Decoding starts both strings empty, overwrites them from tags 1
 * and 2, and hands every other tag to readUnknownField so it is kept for re-encoding.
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

class AppStorePurchaseContext(
    @JvmField
    val product_id: String,
    @JvmField
    val app_account_token: String,
    unknownFields: ByteString,
) : Message<AppStorePurchaseContext, Nothing>(ADAPTER, unknownFields) {
    /**
     * Always throws because the type has no builder; new values come from the constructor, which
     * needs all three arguments.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AppStorePurchaseContext) return false
        if (unknownFields != other.unknownFields) return false
        if (product_id != other.product_id) return false
        if (app_account_token != other.app_account_token) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        // Fields are folded in a fixed order with multiplier 37 and the result is stored in the
        // base class; 0 counts as not cached, so a true 0 is recomputed.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + product_id.hashCode()
            result = result * 37 + app_account_token.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Both values are escaped by sanitize before joining, e.g.
        // AppStorePurchaseContext{product_id=p1, app_account_token=t\,2}.
        result += "product_id=${sanitize(product_id)}"
        result += "app_account_token=${sanitize(app_account_token)}"
        return result.joinToString(prefix = "AppStorePurchaseContext{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<AppStorePurchaseContext> = object : ProtoAdapter<AppStorePurchaseContext>(
            FieldEncoding.LENGTH_DELIMITED,
            AppStorePurchaseContext::class,
            "type.googleapis.com/clientapi.payments.v1.AppStorePurchaseContext",
            Syntax.PROTO_3,
            null,
            "clientapi/payments/v1/payments.proto"
        ) {
            override fun encodedSize(value: AppStorePurchaseContext): Int {
                var size = value.unknownFields.size
                if (value.product_id != "") size +=
                        ProtoAdapter.STRING.encodedSizeWithTag(1, value.product_id)
                // A 40-character app_account_token on tag 2 adds one tag byte, one length byte and
                // 40 data bytes, so 42; an empty one adds nothing.
                if (value.app_account_token != "") size +=
                        ProtoAdapter.STRING.encodedSizeWithTag(2, value.app_account_token)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AppStorePurchaseContext) {
                if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
                if (value.app_account_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
                        value.app_account_token)
                // Unknown bytes go after the known fields here, matching the reverse encoder,
                // which writes them first into a buffer that is filled from the end.
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: AppStorePurchaseContext) {
                writer.writeBytes(value.unknownFields)
                if (value.app_account_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
                        value.app_account_token)
                if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
            }

            override fun decode(reader: ProtoReader): AppStorePurchaseContext {
                var product_id: String = ""
                var app_account_token: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If tag 1 appears more than once, the last value read wins.
                        1 -> product_id = ProtoAdapter.STRING.decode(reader)
                        2 -> app_account_token = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AppStorePurchaseContext(
                    product_id = product_id,
                    app_account_token = app_account_token,
                    unknownFields = unknownFields
                )
            }

            // Only unknownFields is cleared; neither field is marked redacted, so the token is
            // kept as is.
            override fun redact(value: AppStorePurchaseContext): AppStorePurchaseContext = AppStorePurchaseContext(
                product_id = value.product_id,
                app_account_token = value.app_account_token,
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
