/*
 * Represents two string identifiers as an immutable proto3 message and moves it to and from bytes
 * through the ADAPTER in its companion object. Decoding fills tag 1 and tag 2 and keeps every
 * other tag as raw bytes in unknownFields, which both encoders write back so extra data survives a
 * round trip. equals and hashCode include those bytes, so two messages with equal strings but
 * different extra fields are not equal.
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

class AppStoreConfirm(
    @JvmField
    val transaction_id: String,
    @JvmField
    val order_id: String,
    unknownFields: ByteString,
) : Message<AppStoreConfirm, Nothing>(ADAPTER, unknownFields) {
    /**
     * There is no builder, so this always throws; a changed copy has to come from the constructor,
     * which has no default arguments.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AppStoreConfirm) return false
        if (unknownFields != other.unknownFields) return false
        if (transaction_id != other.transaction_id) return false
        if (order_id != other.order_id) return false
        return true
    }

    override fun hashCode(): Int {
        // The base class caches the hash, with 0 meaning not yet computed; a hash that really is 0
        // is simply rebuilt on each call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + transaction_id.hashCode()
            result = result * 37 + order_id.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // sanitize backslash-escapes commas, brackets, braces and backslashes, so an id a,b prints
        // as transaction_id=a\,b.
        result += "transaction_id=${sanitize(transaction_id)}"
        result += "order_id=${sanitize(order_id)}"
        return result.joinToString(prefix = "AppStoreConfirm{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<AppStoreConfirm> = object : ProtoAdapter<AppStoreConfirm>(
            FieldEncoding.LENGTH_DELIMITED,
            AppStoreConfirm::class,
            "type.googleapis.com/clientapi.payments.v1.AppStoreConfirm",
            Syntax.PROTO_3,
            null,
            "clientapi/payments/v1/payments.proto"
        ) {
            override fun encodedSize(value: AppStoreConfirm): Int {
                var size = value.unknownFields.size
                // Empty strings are the proto3 default and are left out; "abc" on tag 1 costs one
                // tag byte, one length byte and three data bytes, 5 in all.
                if (value.transaction_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.transaction_id)
                if (value.order_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.order_id)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AppStoreConfirm) {
                if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
                if (value.order_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.order_id)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: AppStoreConfirm) {
                writer.writeBytes(value.unknownFields)
                // The reverse writer fills its buffer from the end, so writing unknown bytes, then
                // tag 2, then tag 1 yields the same byte order as the forward encode.
                if (value.order_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.order_id)
                if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
            }

            override fun decode(reader: ProtoReader): AppStoreConfirm {
                var transaction_id: String = ""
                var order_id: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> transaction_id = ProtoAdapter.STRING.decode(reader)
                        2 -> order_id = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AppStoreConfirm(
                    transaction_id = transaction_id,
                    order_id = order_id,
                    unknownFields = unknownFields
                )
            }

            // No field is marked redacted, so only the unknown bytes are dropped.
            override fun redact(value: AppStoreConfirm): AppStoreConfirm = AppStoreConfirm(
                transaction_id = value.transaction_id,
                order_id = value.order_id,
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
