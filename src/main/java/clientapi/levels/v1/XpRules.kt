/*
 * Carries two XP settings, xp_per_superlike (field 1) and premium_multiplier (field 2), as an
 * immutable proto3 message with its own ADAPTER for the wire format. Both are uint32 values that
 * are omitted when zero and read as zero when absent. A default XpRules therefore encodes to
 * nothing but its unknownFields. Unknown tags met during decode are kept and re-emitted on encode.
 */
package clientapi.levels.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class XpRules(
    @JvmField
    public val xp_per_superlike: Int,
    @JvmField
    public val premium_multiplier: Int,
    unknownFields: ByteString,
) : Message<XpRules, Nothing>(ADAPTER, unknownFields) {
    // Builders are not generated for this message
    @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
    public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

    /**
     * Unknown bytes take part in equality, so the same two settings with different unknownFields
     * compare unequal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is XpRules) return false
        if (unknownFields != other.unknownFields) return false
        if (xp_per_superlike != other.xp_per_superlike) return false
        if (premium_multiplier != other.premium_multiplier) return false
        return true
    }

    /**
     * Computed once and cached in the inherited field, unless the result is 0, in which case it is
     * recomputed on each call.
     */
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + xp_per_superlike.hashCode()
            result = result * 37 + premium_multiplier.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """xp_per_superlike=$xp_per_superlike"""
        result += """premium_multiplier=$premium_multiplier"""
        return result.joinToString(prefix = "XpRules{", separator = ", ", postfix = "}")
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<XpRules> = object : ProtoAdapter<XpRules>(
            FieldEncoding.LENGTH_DELIMITED, 
            XpRules::class, 
            "type.googleapis.com/clientapi.levels.v1.XpRules", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/levels/v1/levels.proto"
        ) {
            // For example, xp_per_superlike=10 and premium_multiplier=2 give 2+2=4 bytes plus the
            // unknownFields size. This total must match what both encode methods emit.
            public override fun encodedSize(`value`: XpRules): Int {
                var size = value.unknownFields.size
                if (value.xp_per_superlike != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.xp_per_superlike)
                if (value.premium_multiplier != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
                    value.premium_multiplier)
                return size
            }

            // Field 1, then field 2, then the preserved unknown bytes, each number skipped when
            // zero.
            public override fun encode(writer: ProtoWriter, `value`: XpRules) {
                if (value.xp_per_superlike != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.xp_per_superlike)
                if (value.premium_multiplier != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
                    value.premium_multiplier)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer receives unknownFields first, then field 2, then field 1. The
            // finished buffer then reads field 1, field 2, unknown bytes, matching the forward
            // encode.
            public override fun encode(writer: ReverseProtoWriter, `value`: XpRules) {
                writer.writeBytes(value.unknownFields)
                if (value.premium_multiplier != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
                    value.premium_multiplier)
                if (value.xp_per_superlike != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
                    value.xp_per_superlike)
            }

            // A repeated tag overwrites the earlier value. Unrecognised tags are collected into
            // unknownFields instead of causing a failure.
            public override fun decode(reader: ProtoReader): XpRules {
                var xp_per_superlike: Int = 0
                var premium_multiplier: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> xp_per_superlike = ProtoAdapter.UINT32.decode(reader)
                        2 -> premium_multiplier = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return XpRules(
                    xp_per_superlike = xp_per_superlike,
                    premium_multiplier = premium_multiplier,
                    unknownFields = unknownFields
                )
            }

            // Only unknownFields are cleared; both numeric settings survive redaction unchanged.
            public override fun redact(`value`: XpRules): XpRules = XpRules(
                xp_per_superlike = value.xp_per_superlike,
                premium_multiplier = value.premium_multiplier,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
