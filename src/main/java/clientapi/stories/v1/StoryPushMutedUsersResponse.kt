/*
 * Declares an immutable protocol buffer message with the same shape and field tags as the
 * favorite-users response: a list of User records, a next_cursor string and a has_more flag, plus
 * its ProtoAdapter. The adapter turns wire bytes into an instance and back. Unrecognized tags are
 * held in unknownFields and written out again after the known fields. An empty cursor and a false
 * flag are never written, so an all-default message encodes to just its unknown bytes.
 */
package clientapi.stories.v1

import clientapi.common.v1.User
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

public class StoryPushMutedUsersResponse(
    users: List<User>,
    public val next_cursor: String,
    public val has_more: Boolean,
    unknownFields: ByteString,
) : Message<StoryPushMutedUsersResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * Wraps a copy of the given list, so the caller can change or reuse its own list without
     * affecting the message.
     */
    public val users: List<User> = immutableCopyOf("users", users)

    @Deprecated(
        message = "Builders are not available for this message",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * No builder exists for this message, and new values are made through the constructor.
     */
    public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is StoryPushMutedUsersResponse) return false
        // Raw unrecognized bytes are compared as well, so the same known fields with different
        // extra bytes give false.
        if (unknownFields != other.unknownFields) return false
        if (users != other.users) return false
        if (next_cursor != other.next_cursor) return false
        if (has_more != other.has_more) return false
        return true
    }

    public override fun hashCode(): Int {
        // The hash is computed on first use and cached in the inherited field, with 0 meaning not
        // yet computed.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + users.hashCode()
            result = result * 37 + next_cursor.hashCode()
            result = result * 37 + has_more.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // The users entry is shown only when the list is non-empty, and the cursor text goes
        // through sanitize.
        if (users.isNotEmpty()) result += """users=$users"""
        result += """next_cursor=${sanitize(next_cursor)}"""
        result += """has_more=$has_more"""
        return result.joinToString(prefix = """StoryPushMutedUsersResponse{""", separator = """, """,
            postfix = "}")
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<StoryPushMutedUsersResponse> = object :
                ProtoAdapter<StoryPushMutedUsersResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            StoryPushMutedUsersResponse::class, 
            "type.googleapis.com/clientapi.stories.v1.StoryPushMutedUsersResponse", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            public override fun encodedSize(`value`: StoryPushMutedUsersResponse): Int {
                // The total must match what encode writes: unknown bytes plus only the fields that
                // encode emits.
                var size = value.unknownFields.size
                size += User.ADAPTER.asRepeated().encodedSizeWithTag(1, value.users)
                // An empty cursor is skipped, mirroring the check in both encoders, while a
                // 10-character cursor adds 12 bytes (key, length, content).
                if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
                        value.next_cursor)
                // A false flag adds 0 bytes and a true one adds 2.
                if (value.has_more) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: StoryPushMutedUsersResponse) {
                User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
                if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
                if (value.has_more) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
                 // Unknown bytes go last in forward order, after all known fields.
                 writer.writeBytes(value.unknownFields)
            }

            // Unknown bytes are written first here because this writer prepends, so they end up
            // last in the output just as with the forward writer.
            public override fun encode(writer: ReverseProtoWriter, `value`: StoryPushMutedUsersResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.has_more) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
                if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
                User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
            }

            public override fun decode(reader: ProtoReader): StoryPushMutedUsersResponse {
                val users = mutableListOf<User>()
                var next_cursor: String = ""
                var has_more: Boolean = false
                // Tags are read in stream order, and any tag other than 1, 2 or 3 is captured into
                // the returned unknown bytes.
                val unknownFields = reader.forEachTag { tag -> when (tag) {
                    // Repeated user records accumulate in arrival order, and no users at all
                    // yields an empty list.
                    1 -> users.add(User.ADAPTER.decode(reader))
                    // A repeated scalar tag overwrites the earlier value, and a missing tag keeps
                    // the default "" or false.
                    2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
                    3 -> has_more = ProtoAdapter.BOOL.decode(reader)
                    else -> reader.readUnknownField(tag)
                } }
                return StoryPushMutedUsersResponse(
                    users = users,
                    next_cursor = next_cursor,
                    has_more = has_more,
                    unknownFields = unknownFields
                )
            }

            // Users are redacted element by element, the cursor and the flag pass through
            // unchanged, and unknownFields is cleared to empty.
            public override fun redact(`value`: StoryPushMutedUsersResponse): StoryPushMutedUsersResponse = StoryPushMutedUsersResponse(
                users = value.users.redactElements(User.ADAPTER),
                next_cursor = value.next_cursor,
                has_more = value.has_more,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
