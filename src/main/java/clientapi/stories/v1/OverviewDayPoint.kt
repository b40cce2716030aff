/*
 * Holds one day's metrics as an immutable proto3 message: a date string plus reach and impressions
 * counts, with a companion ProtoAdapter for size, forward and reverse encoding, decoding and
 * redaction. A field at its default, "" or 0, is never written and decodes back to that default,
 * so a point with zero reach round-trips with no tag 2 on the wire. Unrecognised tags are kept as
 * unknownFields, written back after the known fields and counted in equality and hashing.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class OverviewDayPoint(
    date: String = "",
    reach: Long = 0L,
    impressions: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<OverviewDayPoint, Nothing>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY marks the empty string as the identity value that encoding skips; jsonName
     * fixes the JSON key as "date".
     */
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "date"
    )
    public val date: String = date

    /**
     * INT64 is a plain varint, so a negative reach always takes ten bytes on the wire.
     */
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public val reach: Long = reach

    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public val impressions: Long = impressions

    override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in proto2 syntax. Use copy() instead.")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OverviewDayPoint) return false
        // Retained unknown bytes are compared first, so they alone can make two points unequal.
        if (unknownFields != other.unknownFields) return false
        if (date != other.date) return false
        if (reach != other.reach) return false
        if (impressions != other.impressions) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        // 0 marks the cached hash as not yet computed; the fields are folded in with a multiplier
        // of 37 in declaration order.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + date.hashCode()
            result = result * 37 + reach.hashCode()
            result = result * 37 + impressions.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Unlike encoding, toString prints all three fields even at their defaults.
        result += """date=${sanitize(date)}"""
        result += """reach=$reach"""
        result += """impressions=$impressions"""
        return result.joinToString(prefix = "OverviewDayPoint{", separator = ", ", postfix = "}")
    }

    public fun copy(
        date: String = this.date,
        reach: Long = this.reach,
        impressions: Long = this.impressions,
        unknownFields: ByteString = this.unknownFields
    ): OverviewDayPoint = OverviewDayPoint(date, reach, impressions, unknownFields)

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<OverviewDayPoint> = object :
                ProtoAdapter<OverviewDayPoint>(
            FieldEncoding.LENGTH_DELIMITED, 
            OverviewDayPoint::class, 
            "type.googleapis.com/clientapi.stories.v1.OverviewDayPoint", 
            PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            override fun encodedSize(`value`: OverviewDayPoint): Int {
                // Example: reach = 150 with the other fields at default adds one key byte for tag
                // 2 and two varint bytes for 150, so the size is 3 plus any unknown bytes.
                var size = value.unknownFields.size
                if (value.date != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.date)
                if (value.reach != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.reach)
                if (value.impressions != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3,
                        value.impressions)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: OverviewDayPoint) {
                // Every skip condition here matches encodedSize and the reverse encoder, so the
                // size and the bytes agree.
                if (value.date != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.date)
                if (value.reach != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.reach)
                if (value.impressions != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3,
                        value.impressions)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: OverviewDayPoint) {
                // Reverse writing puts the unknown bytes at the end of the output and tags in
                // ascending order, matching the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.impressions != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3,
                        value.impressions)
                if (value.reach != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.reach)
                if (value.date != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.date)
            }

            override fun decode(reader: ProtoReader): OverviewDayPoint {
                var date: String = ""
                var reach: Long = 0L
                var impressions: Long = 0L
                // Missing tags leave the defaults set above; a repeated tag overwrites the earlier
                // value, and other tags are kept as unknown bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> date = ProtoAdapter.STRING.decode(reader)
                        2 -> reach = ProtoAdapter.INT64.decode(reader)
                        3 -> impressions = ProtoAdapter.INT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return OverviewDayPoint(
                    date = date,
                    reach = reach,
                    impressions = impressions,
                    unknownFields = unknownFields
                )
            }

            // No field here is redacted; only the retained unknown bytes are dropped.
            override fun redact(`value`: OverviewDayPoint): OverviewDayPoint = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
