/*
 * Defines an immutable protocol buffer message that holds a page of User entries, a continuation
 * cursor and a more-pages flag, together with the ProtoAdapter that sizes, encodes, decodes and
 * redacts it. Decoding reads tags 1 to 3 into fields and keeps every other tag as raw bytes in
 * unknownFields. Encoding writes those bytes back out, so unrecognized fields survive a round
 * trip. Both encoders skip a cursor of "" and a has_more of false, so these proto3 defaults take
 * no bytes and decode back to the same values.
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

public class StoryPushFavoriteUsersResponse(
    users: List<User>,
    public val next_cursor: String,
    public val has_more: Boolean,
    unknownFields: ByteString,
) : Message<StoryPushFavoriteUsersResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * The caller's list is copied into an immutable list, so later changes to the caller's list do
     * not show up in this message.
     */
    public val users: List<User> = immutableCopyOf("users", users)

    @Deprecated(
        message = "Builders are not available for this message",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Always throws and is hidden, so a changed copy has to be made through the constructor.
     */
    public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is StoryPushFavoriteUsersResponse) return false
        // Unknown bytes count toward equality, so two messages with the same users, cursor and
        // flag but different unrecognized fields are not equal.
        if (unknownFields != other.unknownFields) return false
        if (users != other.users) return false
        if (next_cursor != other.next_cursor) return false
        if (has_more != other.has_more) return false
        return true
    }

    public override fun hashCode(): Int {
        // A cached 0 means the hash has not been computed yet, so a hash that really is 0 is
        // recomputed on every call.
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
        // An empty users list is left out of the text, while the cursor and the flag always
        // appear.
        if (users.isNotEmpty()) result += """users=$users"""
        result += """next_cursor=${sanitize(next_cursor)}"""
        result += """has_more=$has_more"""
        return result.joinToString(prefix = """StoryPushFavoriteUsersResponse{""", separator = """, """,
            postfix = "}")
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<StoryPushFavoriteUsersResponse> = object :
                ProtoAdapter<StoryPushFavoriteUsersResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            StoryPushFavoriteUsersResponse::class, 
            "type.googleapis.com/clientapi.stories.v1.StoryPushFavoriteUsersResponse", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            public override fun encodedSize(`value`: StoryPushFavoriteUsersResponse): Int {
                // The size starts from the raw unknown bytes because encode appends them unchanged
                // after the known fields.
                var size = value.unknownFields.size
                // Each user becomes its own length-delimited tag 1 record, and an empty list adds
                // 0.
                size += User.ADAPTER.asRepeated().encodedSizeWithTag(1, value.users)
                // For example, a cursor "abc" adds 5 bytes: one key byte, one length byte and
                // three content bytes.
                if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
                        value.next_cursor)
                // A true flag adds 2 bytes, one key byte for tag 3 and one varint byte, while
                // false adds nothing.
                if (value.has_more) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: StoryPushFavoriteUsersResponse) {
                User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
                if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
                if (value.has_more) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
                 writer.writeBytes(value.unknownFields)
            }

            // This writer fills its buffer from back to front, so fields are written in the
            // reverse of the forward encoder's order to give the same byte layout.
            public override fun encode(writer: ReverseProtoWriter, `value`: StoryPushFavoriteUsersResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.has_more) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
                if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
                User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
            }

            public override fun decode(reader: ProtoReader): StoryPushFavoriteUsersResponse {
                val users = mutableListOf<User>()
                var next_cursor: String = ""
                var has_more: Boolean = false
                // forEachTag returns the bytes of each tag that reaches readUnknownField, and
                // these bytes become the new message's unknownFields.
                val unknownFields = reader.forEachTag { tag -> when (tag) {
                    // Each tag 1 record is appended as it arrives, so the list keeps the order
                    // found on the wire.
                    1 -> users.add(User.ADAPTER.decode(reader))
                    // If tag 2 or 3 appears more than once, the last value read wins, and an
                    // absent tag leaves "" or false.
                    2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
                    3 -> has_more = ProtoAdapter.BOOL.decode(reader)
                    else -> reader.readUnknownField(tag)
                } }
                return StoryPushFavoriteUsersResponse(
                    users = users,
                    next_cursor = next_cursor,
                    has_more = has_more,
                    unknownFields = unknownFields
                )
            }

            // Each user is redacted through User.ADAPTER and the unknown bytes are dropped, while
            // the cursor and the flag are copied as they are.
            public override fun redact(`value`: StoryPushFavoriteUsersResponse): StoryPushFavoriteUsersResponse = StoryPushFavoriteUsersResponse(
                users = value.users.redactElements(User.ADAPTER),
                next_cursor = value.next_cursor,
                has_more = value.has_more,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
