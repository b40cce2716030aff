/*
 * Holds one push notification as a proto3 message with read-only properties: an identifier, a
 * schema version, two Long time values, a nested PushPresentation, a group key, a deeplink and any
 * unrecognized wire bytes. The companion ADAPTER converts instances to and from protobuf bytes.
 * encodedSize and both encode methods skip fields that hold their default. decode fills tags 1 and
 * 3 to 8 and keeps every other tag in unknownFields. equals, hashCode, toString, copy and every
 * adapter method walk the same field list, so a new field must be added to all of them.
 */
package clientapi.notifications.v1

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
 * Every property defaults to its proto3 zero value, and these are exactly the values the adapter
 * leaves off the wire, so an instance built with no arguments encodes to zero bytes.
 */
class PushDetails(
    val notification_id: String = "",
    val schema_version: Int = 0,
    val created_at_unix_ms: Long = 0L,
    val expires_at_unix_ms: Long = 0L,
    val presentation: PushPresentation? = null,
    val group_key: String = "",
    val deeplink: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PushDetails, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Always throws, since the builder type is Nothing; Kotlin callers derive changed instances
     * with copy.
     */
    override fun newBuilder(): Nothing = throw
            AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PushDetails) return false
        // Unknown bytes count toward equality, so two messages whose known fields match but which
        // carry different unrecognized tags are not equal.
        if (unknownFields != other.unknownFields) return false
        if (notification_id != other.notification_id) return false
        if (schema_version != other.schema_version) return false
        if (created_at_unix_ms != other.created_at_unix_ms) return false
        if (expires_at_unix_ms != other.expires_at_unix_ms) return false
        if (presentation != other.presentation) return false
        if (group_key != other.group_key) return false
        if (deeplink != other.deeplink) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is the cache field inherited from Message, and 0 means not yet computed. A
        // result that happens to be 0 therefore looks uncomputed and is recomputed on every call,
        // but the value stays correct.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Fields are mixed in the same order equals checks them, and a null presentation adds
            // 0.
            result = result * 37 + notification_id.hashCode()
            result = result * 37 + schema_version.hashCode()
            result = result * 37 + created_at_unix_ms.hashCode()
            result = result * 37 + expires_at_unix_ms.hashCode()
            result = result * 37 + (presentation?.hashCode() ?: 0)
            result = result * 37 + group_key.hashCode()
            result = result * 37 + deeplink.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Defaults are printed too and strings go through sanitize, but a null presentation is left
     * out and unknownFields never appears.
     */
    override fun toString(): String = buildList {
        add("notification_id=${sanitize(notification_id)}")
        add("schema_version=$schema_version")
        add("created_at_unix_ms=$created_at_unix_ms")
        add("expires_at_unix_ms=$expires_at_unix_ms")
        presentation?.let { add("presentation=$it") }
        add("group_key=${sanitize(group_key)}")
        add("deeplink=${sanitize(deeplink)}")
    }.joinToString(prefix = "PushDetails{", separator = ", ", postfix = "}")

    /**
     * Unknown bytes carry over unless they are replaced, so a copy re-encodes the same
     * unrecognized tags.
     */
    fun copy(
        notification_id: String = this.notification_id,
        schema_version: Int = this.schema_version,
        created_at_unix_ms: Long = this.created_at_unix_ms,
        expires_at_unix_ms: Long = this.expires_at_unix_ms,
        presentation: PushPresentation? = this.presentation,
        group_key: String = this.group_key,
        deeplink: String = this.deeplink,
        unknownFields: ByteString = this.unknownFields,
    ): PushDetails = PushDetails(notification_id, schema_version, created_at_unix_ms,
            expires_at_unix_ms, presentation, group_key, deeplink, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PushDetails> = object : ProtoAdapter<PushDetails>(
            FieldEncoding.LENGTH_DELIMITED, 
            PushDetails::class, 
            "type.googleapis.com/clientapi.notifications.v1.PushDetails", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/notifications/v1/push.proto"
        ) {
            override fun encodedSize(value: PushDetails): Int {
                var size = value.unknownFields.size
                // This must total exactly what encode writes. Example: with only schema_version =
                // 5 set, the size is 2, one key byte for tag 3 plus one varint byte.
                if (value.notification_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.notification_id)
                if (value.schema_version != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.schema_version)
                // Only 0 is skipped; a negative value is still written and, as a protobuf INT64
                // varint, takes ten bytes plus its key byte.
                if (value.created_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.created_at_unix_ms)
                if (value.expires_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(5, value.expires_at_unix_ms)
                if (value.presentation != null) size += PushPresentation.ADAPTER.encodedSizeWithTag(6, value.presentation)
                if (value.group_key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.group_key)
                if (value.deeplink != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.deeplink)
                return size
            }

            override fun encode(writer: ProtoWriter, value: PushDetails) {
                // Writes in ascending tag order with the unknown bytes last. Tag 2 has no field
                // here, so such a value survives only inside unknownFields.
                if (value.notification_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.notification_id)
                if (value.schema_version != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.schema_version)
                if (value.created_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.created_at_unix_ms)
                if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 5, value.expires_at_unix_ms)
                if (value.presentation != null) PushPresentation.ADAPTER.encodeWithTag(writer, 6, value.presentation)
                if (value.group_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.group_key)
                if (value.deeplink != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.deeplink)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: PushDetails) {
                // ReverseProtoWriter fills from the end backward, so this reversed order yields
                // the same bytes as the forward encode; keep the two methods mirrored.
                writer.writeBytes(value.unknownFields)
                if (value.deeplink != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.deeplink)
                if (value.group_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.group_key)
                if (value.presentation != null) PushPresentation.ADAPTER.encodeWithTag(writer, 6, value.presentation)
                if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 5, value.expires_at_unix_ms)
                if (value.created_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.created_at_unix_ms)
                if (value.schema_version != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.schema_version)
                if (value.notification_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.notification_id)
            }

            override fun decode(reader: ProtoReader): PushDetails {
                var notification_id: String = ""
                var schema_version: Int = 0
                var created_at_unix_ms: Long = 0L
                var expires_at_unix_ms: Long = 0L
                var presentation: PushPresentation? = null
                var group_key: String = ""
                var deeplink: String = ""
                // Absent tags leave the defaults above in place. forEachTag returns the bytes that
                // readUnknownField gathered for unlisted tags, such as 2 or anything above 8.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> notification_id = ProtoAdapter.STRING.decode(reader)
                        3 -> schema_version = ProtoAdapter.UINT32.decode(reader)
                        4 -> created_at_unix_ms = ProtoAdapter.INT64.decode(reader)
                        5 -> expires_at_unix_ms = ProtoAdapter.INT64.decode(reader)
                        // A repeated tag overwrites the earlier value; for tag 6 the later nested
                        // message replaces the earlier one outright rather than being merged into
                        // it.
                        6 -> presentation = PushPresentation.ADAPTER.decode(reader)
                        7 -> group_key = ProtoAdapter.STRING.decode(reader)
                        8 -> deeplink = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PushDetails(
                    notification_id = notification_id,
                    schema_version = schema_version,
                    created_at_unix_ms = created_at_unix_ms,
                    expires_at_unix_ms = expires_at_unix_ms,
                    presentation = presentation,
                    group_key = group_key,
                    deeplink = deeplink,
                    unknownFields = unknownFields
                )
            }

            // Drops this message's unknown bytes and redacts the nested presentation through its
            // own adapter; every other field keeps its value, and a null presentation stays null.
            override fun redact(value: PushDetails): PushDetails = value.copy(
                presentation = value.presentation?.let(PushPresentation.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
