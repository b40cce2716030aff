/*
 * Holds one analytics event as an immutable proto3 message and converts it to and from protobuf
 * bytes through the ADAPTER in its companion. Encoding follows the proto3 rule of leaving out any
 * field still at its default (empty string, zero or ANALYTICS_EVENT_TYPE_UNSPECIFIED). encodedSize
 * skips exactly the same fields, so the size it reports matches the bytes the two encode methods
 * write. decode starts every field at that same default, so an omitted field and a default field
 * read back alike. Bytes under tags the adapter does not know travel in unknownFields, which take
 * part in equality, hashing and re-encoding but are dropped by redact.
 */
package clientapi.stories.v1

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
 * The constructor declares no defaults, so every value and unknownFields must be given; in this
 * file only decode and redact build instances.
 */
public class ClientAnalyticsEvent(
    public val event_id: String,
    public val ts_unix_ms: Long,
    public val event_type: AnalyticsEventType,
    public val segment_id: String,
    public val story_position: Int,
    public val dwell_ms: Int,
    public val tap_target: String,
    unknownFields: ByteString,
) : Message<ClientAnalyticsEvent, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
      message = "Shouldn't be used in Kotlin",
      level = DeprecationLevel.HIDDEN,
    )
    /**
     * Hidden from Kotlin callers and always throws AssertionError, so new instances come from the
     * constructor.
     */
    public override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ClientAnalyticsEvent) return false
        // unknownFields are compared first, so two events with equal fields but different
        // unrecognised bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (event_id != other.event_id) return false
        if (ts_unix_ms != other.ts_unix_ms) return false
        if (event_type != other.event_type) return false
        if (segment_id != other.segment_id) return false
        if (story_position != other.story_position) return false
        if (dwell_ms != other.dwell_ms) return false
        if (tap_target != other.tap_target) return false
        return true
    }

    public override fun hashCode(): Int {
        // The hashCode slot from Message caches the result, with 0 meaning not yet computed. A
        // message whose hash really works out to 0 is recomputed on every call. The cache stays
        // valid because every field is a val.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Folds each field in declaration order with multiplier 37, so the same values in
            // different fields generally give different results.
            result = result * 37 + event_id.hashCode()
            result = result * 37 + ts_unix_ms.hashCode()
            result = result * 37 + event_type.hashCode()
            result = result * 37 + segment_id.hashCode()
            result = result * 37 + story_position.hashCode()
            result = result * 37 + dwell_ms.hashCode()
            result = result * 37 + tap_target.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // String fields go through sanitize while numbers and the enum print as they are; every
        // field is printed, even at its default.
        result += """event_id=${sanitize(event_id)}"""
        result += """ts_unix_ms=$ts_unix_ms"""
        result += """event_type=$event_type"""
        result += """segment_id=${sanitize(segment_id)}"""
        result += """story_position=$story_position"""
        result += """dwell_ms=$dwell_ms"""
        result += """tap_target=${sanitize(tap_target)}"""
        return result.joinToString(prefix = "ClientAnalyticsEvent{", separator = ", ", postfix = "}")
    }

    public companion object {
        /**
         * Shared codec that Message uses for encoding, decoding and redaction; the type URL and
         * proto file path passed here identify the message outside this class.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<ClientAnalyticsEvent> = object : ProtoAdapter<ClientAnalyticsEvent>(
            FieldEncoding.LENGTH_DELIMITED,
            ClientAnalyticsEvent::class,
            "type.googleapis.com/clientapi.stories.v1.ClientAnalyticsEvent",
            Syntax.PROTO_3,
            null,
            "clientapi/stories/v1/stories.proto"
        ) {
            // Must skip the same fields encode does, or a length prefix written for this message
            // when nested would disagree with its body. Example: with only event_id = "ab" set,
            // the result is 1 tag byte + 1 length byte + 2 content bytes = 4, plus
            // unknownFields.size.
            public override fun encodedSize(`value`: ClientAnalyticsEvent): Int {
                var size = value.unknownFields.size
                if (value.event_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.event_id)
                // A negative timestamp is still written as INT64, which takes ten bytes as a
                // varint.
                if (value.ts_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.ts_unix_ms)
                if (value.event_type != AnalyticsEventType.ANALYTICS_EVENT_TYPE_UNSPECIFIED) size +=
                    AnalyticsEventType.ADAPTER.encodedSizeWithTag(3, value.event_type)
                if (value.segment_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.segment_id)
                // UINT32 treats the Int's 32 bits as unsigned, so a wire value above Int.MAX_VALUE
                // reads back as a negative Int.
                if (value.story_position != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.story_position)
                if (value.dwell_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.dwell_ms)
                if (value.tap_target != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.tap_target)
                return size
            }

            // Writes fields in ascending tag order and appends the preserved unknown bytes last.
            public override fun encode(writer: ProtoWriter, `value`: ClientAnalyticsEvent) {
                if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
                if (value.ts_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.ts_unix_ms)
                if (value.event_type != AnalyticsEventType.ANALYTICS_EVENT_TYPE_UNSPECIFIED) AnalyticsEventType.ADAPTER.encodeWithTag(writer, 3, value.event_type)
                if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.segment_id)
                if (value.story_position != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.story_position)
                if (value.dwell_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.dwell_ms)
                if (value.tap_target != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.tap_target)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter builds output from the end backwards, so the steps run opposite
            // to the forward encode. Writing unknownFields first and tag 1 last yields the same
            // byte layout when read forward.
            public override fun encode(writer: ReverseProtoWriter, `value`: ClientAnalyticsEvent) {
                writer.writeBytes(value.unknownFields)
                if (value.tap_target != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.tap_target)
                if (value.dwell_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.dwell_ms)
                if (value.story_position != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.story_position)
                if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.segment_id)
                if (value.event_type != AnalyticsEventType.ANALYTICS_EVENT_TYPE_UNSPECIFIED) AnalyticsEventType.ADAPTER.encodeWithTag(writer, 3, value.event_type)
                if (value.ts_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.ts_unix_ms)
                if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
            }

            public override fun decode(reader: ProtoReader): ClientAnalyticsEvent {
                var event_id: String = ""
                var ts_unix_ms: Long = 0L
                var event_type: AnalyticsEventType = AnalyticsEventType.ANALYTICS_EVENT_TYPE_UNSPECIFIED
                var segment_id: String = ""
                var story_position: Int = 0
                var dwell_ms: Int = 0
                var tap_target: String = ""
                // forEachTag runs the block once per field record and returns the bytes of every
                // record handed to readUnknownField or addUnknownField. A tag seen twice
                // overwrites the earlier value, so the last occurrence wins.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> event_id = ProtoAdapter.STRING.decode(reader)
                        2 -> ts_unix_ms = ProtoAdapter.INT64.decode(reader)
                        // Enum values this build doesn't know are kept as unknown fields.
                        3 -> try {
                            event_type = AnalyticsEventType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // event_type keeps whatever it held before, and the raw number is
                            // re-added as a varint under tag 3, so re-encoding writes it back out
                            // through unknownFields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> segment_id = ProtoAdapter.STRING.decode(reader)
                        5 -> story_position = ProtoAdapter.UINT32.decode(reader)
                        6 -> dwell_ms = ProtoAdapter.UINT32.decode(reader)
                        7 -> tap_target = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ClientAnalyticsEvent(
                    event_id = event_id,
                    ts_unix_ms = ts_unix_ms,
                    event_type = event_type,
                    segment_id = segment_id,
                    story_position = story_position,
                    dwell_ms = dwell_ms,
                    tap_target = tap_target,
                    unknownFields = unknownFields
                )
            }

            // Every field is passed through unchanged; the copy differs from the input only by
            // losing its unrecognised bytes.
            public override fun redact(`value`: ClientAnalyticsEvent): ClientAnalyticsEvent = ClientAnalyticsEvent(
                value.event_id,
                value.ts_unix_ms,
                value.event_type,
                value.segment_id,
                value.story_position,
                value.dwell_ms,
                value.tap_target,
                ByteString.EMPTY,
            )
        }

        /**
         * Fixes the Java serialization version id for this class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
