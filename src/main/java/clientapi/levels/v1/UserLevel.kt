/*
 * Holds one user's level and XP counters as an immutable proto3 message, and converts it to and
 * from protobuf wire bytes through the companion ADAPTER. Every property is a uint32 on the wire,
 * numbered 1 through 8 in declaration order. A zero value is never written and an absent field
 * decodes to zero, so zero and "not sent" cannot be told apart. Tags the decoder does not
 * recognise are kept in unknownFields and written back on encode, so a decode/encode round trip
 * preserves them. Instances come only from the constructor, because newBuilder always throws.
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

public class UserLevel(
    @JvmField
    public val level: Int,
    @JvmField
    public val xp: Int,
    @JvmField
    public val sent: Int,
    @JvmField
    public val received: Int,
    @JvmField
    public val sent_xp: Int,
    @JvmField
    public val streak_days: Int,
    @JvmField
    public val max_levels: Int,
    @JvmField
    public val streak_target: Int,
    unknownFields: ByteString,
) : Message<UserLevel, Nothing>(ADAPTER, unknownFields) {
    // Builders are not generated for this message
    @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
    public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

    /**
     * Compares unknownFields before the eight known values, so two messages with identical
     * counters are still unequal if they carry different unknown bytes.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UserLevel) return false
        if (unknownFields != other.unknownFields) return false
        if (level != other.level) return false
        if (xp != other.xp) return false
        if (sent != other.sent) return false
        if (received != other.received) return false
        if (sent_xp != other.sent_xp) return false
        if (streak_days != other.streak_days) return false
        if (max_levels != other.max_levels) return false
        if (streak_target != other.streak_target) return false
        return true
    }

    /**
     * Stores the result in the inherited hashCode field and treats 0 as "not yet computed", so a
     * message whose hash really is 0 is recomputed on every call. The 37-multiplier chain includes
     * unknownFields, which keeps it consistent with equals.
     */
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + level.hashCode()
            result = result * 37 + xp.hashCode()
            result = result * 37 + sent.hashCode()
            result = result * 37 + received.hashCode()
            result = result * 37 + sent_xp.hashCode()
            result = result * 37 + streak_days.hashCode()
            result = result * 37 + max_levels.hashCode()
            result = result * 37 + streak_target.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Prints every field, even zeros, and leaves out unknownFields; for example, level=3 with all
     * else zero gives UserLevel{level=3, xp=0, sent=0, received=0, sent_xp=0, streak_days=0,
     * max_levels=0, streak_target=0}.
     */
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """level=$level"""
        result += """xp=$xp"""
        result += """sent=$sent"""
        result += """received=$received"""
        result += """sent_xp=$sent_xp"""
        result += """streak_days=$streak_days"""
        result += """max_levels=$max_levels"""
        result += """streak_target=$streak_target"""
        return result.joinToString(prefix = "UserLevel{", separator = ", ", postfix = "}")
    }

    public companion object {
        /**
         * LENGTH_DELIMITED means a UserLevel nested inside another message is written as a
         * length-prefixed blob. That prefix is taken from encodedSize.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<UserLevel> = object : ProtoAdapter<UserLevel>(
            FieldEncoding.LENGTH_DELIMITED, 
            UserLevel::class, 
            "type.googleapis.com/clientapi.levels.v1.UserLevel", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/levels/v1/levels.proto"
        ) {
            // Must agree byte for byte with both encode methods, because the length prefix is
            // sized from it. Each nonzero field adds a one-byte key plus its varint; for example,
            // level=300 adds 1+2=3 bytes, and level=0 adds nothing.
            public override fun encodedSize(`value`: UserLevel): Int {
                var size = value.unknownFields.size
                if (value.level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.level)
                if (value.xp != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.xp)
                if (value.sent != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.sent)
                if (value.received != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.received)
                if (value.sent_xp != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.sent_xp)
                if (value.streak_days != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.streak_days)
                if (value.max_levels != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(7, value.max_levels)
                if (value.streak_target != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(8, value.streak_target)
                return size
            }

            // Writes fields 1 to 8 in order, skipping zeros exactly as encodedSize does, and then
            // appends the preserved unknownFields last.
            public override fun encode(writer: ProtoWriter, `value`: UserLevel) {
                if (value.level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.level)
                if (value.xp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.xp)
                if (value.sent != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.sent)
                if (value.received != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.received)
                if (value.sent_xp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.sent_xp)
                if (value.streak_days != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.streak_days)
                if (value.max_levels != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.max_levels)
                if (value.streak_target != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.streak_target)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end. Writing unknownFields first and
            // then fields 8 down to 1 therefore produces the same byte order as the forward
            // encode.
            public override fun encode(writer: ReverseProtoWriter, `value`: UserLevel) {
                writer.writeBytes(value.unknownFields)
                if (value.streak_target != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.streak_target)
                if (value.max_levels != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.max_levels)
                if (value.streak_days != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.streak_days)
                if (value.sent_xp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.sent_xp)
                if (value.received != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.received)
                if (value.sent != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.sent)
                if (value.xp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.xp)
                if (value.level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.level)
            }

            // Each local starts at the proto3 default of 0. If a tag appears more than once, the
            // last value read wins. Any other tag is handed to readUnknownField, and forEachTag
            // returns those collected bytes as unknownFields.
            public override fun decode(reader: ProtoReader): UserLevel {
                var level: Int = 0
                var xp: Int = 0
                var sent: Int = 0
                var received: Int = 0
                var sent_xp: Int = 0
                var streak_days: Int = 0
                var max_levels: Int = 0
                var streak_target: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> level = ProtoAdapter.UINT32.decode(reader)
                        2 -> xp = ProtoAdapter.UINT32.decode(reader)
                        3 -> sent = ProtoAdapter.UINT32.decode(reader)
                        4 -> received = ProtoAdapter.UINT32.decode(reader)
                        5 -> sent_xp = ProtoAdapter.UINT32.decode(reader)
                        6 -> streak_days = ProtoAdapter.UINT32.decode(reader)
                        7 -> max_levels = ProtoAdapter.UINT32.decode(reader)
                        8 -> streak_target = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return UserLevel(
                    level = level,
                    xp = xp,
                    sent = sent,
                    received = received,
                    sent_xp = sent_xp,
                    streak_days = streak_days,
                    max_levels = max_levels,
                    streak_target = streak_target,
                    unknownFields = unknownFields
                )
            }

            // Keeps all eight values and clears only unknownFields, since no field in this message
            // is marked for redaction.
            public override fun redact(`value`: UserLevel): UserLevel = UserLevel(
                level = value.level,
                xp = value.xp,
                sent = value.sent,
                received = value.received,
                sent_xp = value.sent_xp,
                streak_days = value.streak_days,
                max_levels = value.max_levels,
                streak_target = value.streak_target,
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixes the Java serialization version at 0 for this class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
