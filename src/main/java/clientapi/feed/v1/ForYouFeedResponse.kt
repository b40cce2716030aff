/*
 * Represents a proto3 feed response: a repeated list of ForYouItem entries, a degraded flag, a
 * request id and a feed version. It converts to and from protobuf bytes through the companion
 * ADAPTER. Instances are built directly through the constructor, since newBuilder always throws.
 * encodedSize, both encode paths and decode must agree on tags 1 to 4, and each nested item is
 * handed to ForYouItem.ADAPTER. Fields at their default value are not written, and decode restores
 * those same defaults.
 */
package clientapi.feed.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class ForYouFeedResponse(
    items: List<ForYouItem>,
    public val degraded: Boolean,
    public val request_id: String,
    public val feed_version: String,
    unknownFields: ByteString,
) : Message<ForYouFeedResponse, Nothing>(ADAPTER, unknownFields) {
    public val items: List<ForYouItem> = immutableCopyOf("items", items)

    // No builder exists for this message.
    public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ForYouFeedResponse")

    /**
     * Two responses are equal only if their unknown fields also match. The same known values
     * decoded from bytes with different extra tags therefore compare unequal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ForYouFeedResponse) return false
        if (unknownFields != other.unknownFields) return false
        if (items != other.items) return false
        if (degraded != other.degraded) return false
        if (request_id != other.request_id) return false
        if (feed_version != other.feed_version) return false
        return true
    }

    /**
     * Caches the hash in the inherited hashCode field, where 0 means not yet computed, so a hash
     * that really works out to 0 is recomputed on every call. Starting from the unknown fields,
     * each field folds in as result * 37 + fieldHash.
     */
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + items.hashCode()
            result = result * 37 + degraded.hashCode()
            result = result * 37 + request_id.hashCode()
            result = result * 37 + feed_version.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // Empty items are left out of the text, while the other three fields always appear, with
        // the strings passed through sanitize.
        if (items.isNotEmpty()) result += """items=$items"""
        result += """degraded=$degraded"""
        result += """request_id=${sanitize(request_id)}"""
        result += """feed_version=${sanitize(feed_version)}"""
        return result.joinToString(prefix = "ForYouFeedResponse{", separator = ", ", postfix = "}")
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<ForYouFeedResponse> = object :
            ProtoAdapter<ForYouFeedResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            ForYouFeedResponse::class, 
            "type.googleapis.com/clientapi.feed.v1.ForYouFeedResponse", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/feed/v1/feed.proto"
        ) {
            // Must return exactly the number of bytes encode writes, or the length prefix of an
            // enclosing message would be wrong. Example: no items, degraded=false, empty strings
            // and no unknown fields give a size of 0.
            public override fun encodedSize(`value`: ForYouFeedResponse): Int {
                var size = value.unknownFields.size
                size += ForYouItem.ADAPTER.asRepeated().encodedSizeWithTag(1, 
                    value.items)
                if (value.degraded != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, 
                    value.degraded)
                if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, 
                    value.request_id)
                if (value.feed_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, 
                    value.feed_version)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: ForYouFeedResponse): Unit {
                // Each item is written as its own tag-1 entry, and an empty list writes nothing.
                ForYouItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
                if (value.degraded != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.degraded)
                if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
                        value.request_id)
                if (value.feed_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
                        value.feed_version)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end. Fields therefore go in from last
            // to first, starting with the unknown fields, which yields the same byte order as the
            // forward encode.
            public override fun encode(writer: ReverseProtoWriter, `value`: ForYouFeedResponse): Unit {
                writer.writeBytes(value.unknownFields)
                if (value.feed_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
                        value.feed_version)
                if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
                        value.request_id)
                if (value.degraded != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.degraded)
                ForYouItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
            }

            public override fun decode(reader: ProtoReader): ForYouFeedResponse {
                // Nulls mark fields not yet seen. If a scalar tag appears again, it overwrites the
                // earlier value, so the last occurrence wins.
                var items: MutableList<ForYouItem>? = null
                var degraded: Boolean? = null
                var request_id: String? = null
                var feed_version: String? = null
                val unknownFields = reader.forEachTag { tag ->
                when (tag) {
                // Each tag-1 entry appends one decoded item, so items keep their wire order.
                1 -> items = items.orEmpty().toMutableList().apply { add(ForYouItem.ADAPTER.decode(reader)) }
                2 -> degraded = ProtoAdapter.BOOL.decode(reader)
                3 -> request_id = ProtoAdapter.STRING.decode(reader)
                4 -> feed_version = ProtoAdapter.STRING.decode(reader)
                else -> reader.readUnknownField(tag)
                }
            }
                // Absent fields fall back to false and empty strings, the same values encode
                // skips. After a round trip, an absent field therefore looks the same as one set
                // to its default.
                return ForYouFeedResponse(
                    items = items.orEmpty(),
                    degraded = degraded ?: false,
                    request_id = request_id ?: "",
                    feed_version = feed_version ?: "",
                    unknownFields = unknownFields
                )
            }

            // Keeps the scalar fields as they are, redacts each item through ForYouItem.ADAPTER,
            // and drops all unknown fields.
            public override fun redact(`value`: ForYouFeedResponse): ForYouFeedResponse = ForYouFeedResponse(
                items = value.items.redactElements(ForYouItem.ADAPTER),
                degraded = value.degraded,
                request_id = value.request_id,
                feed_version = value.feed_version,
                unknownFields = ByteString.EMPTY
            )
        }

    }
}
