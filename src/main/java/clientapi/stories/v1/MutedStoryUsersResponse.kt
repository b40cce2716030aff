/*
 * Holds one page of muted-story users as an immutable proto3 message: a list of User records, a
 * cursor string and a has-more flag, with a companion ProtoAdapter that sizes, encodes, decodes
 * and redacts it. Decoding appends every tag-1 entry to the list, keeps the last value seen for
 * tags 2 and 3, and gathers unrecognised tags into unknownFields, which both encoders write back
 * out. equals and hashCode include unknownFields, so two messages with the same visible fields can
 * still differ. Changes are made through copy(), because newBuilder always throws.
 */
package clientapi.stories.v1

import clientapi.common.v1.User
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class MutedStoryUsersResponse(
    users: List<User> = emptyList(),
    next_cursor: String = "",
    has_more: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<MutedStoryUsersResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * Written under tag 2 only when non-empty, so an empty cursor and an absent one decode to the
     * same value.
     */
    public val next_cursor: String = next_cursor

    /**
     * Written under tag 3 only when true; a missing tag decodes back to false.
     */
    public val has_more: Boolean = has_more

    @field:WireField(
        tag = 1,
        adapter = "clientapi.common.v1.User#ADAPTER",
        label = WireField.Label.REPEATED
    )
    public val users: List<User> = immutableCopyOf("users", users)

    /**
     * Proto3 messages here have no builder; callers must use copy() to derive a changed instance.
     */
    override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in proto2 syntax. Use copy() instead.")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MutedStoryUsersResponse) return false
        // unknownFields takes part in equality, so retained unrecognised bytes make otherwise
        // identical messages unequal.
        if (unknownFields != other.unknownFields) return false
        if (users != other.users) return false
        if (next_cursor != other.next_cursor) return false
        if (has_more != other.has_more) return false
        return true
    }

    override fun hashCode(): Int {
        // The cached value lives in the inherited hashCode field, with 0 meaning not yet computed;
        // a combination that happens to equal 0 is recomputed on every call.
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

    override fun toString(): String {
        val result = mutableListOf<String>()
        // users is left out when empty, but the cursor and flag are always printed, even at their
        // defaults.
        if (users.isNotEmpty()) result += """users=$users"""
        result += """next_cursor=${sanitize(next_cursor)}"""
        result += """has_more=$has_more"""
        return result.joinToString(prefix = "MutedStoryUsersResponse{", separator = ", ", postfix =
                "}")
    }

    public fun copy(
        users: List<User> = this.users,
        next_cursor: String = this.next_cursor,
        has_more: Boolean = this.has_more,
        unknownFields: ByteString = this.unknownFields
    ): MutedStoryUsersResponse = MutedStoryUsersResponse(users, next_cursor, has_more, unknownFields)

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<MutedStoryUsersResponse> = object :
                ProtoAdapter<MutedStoryUsersResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            MutedStoryUsersResponse::class, 
            "type.googleapis.com/clientapi.stories.v1.MutedStoryUsersResponse", 
            PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            override fun encodedSize(`value`: MutedStoryUsersResponse): Int {
                // Starts from the retained unknown bytes and adds one tagged, length-prefixed
                // entry per user; an empty list adds nothing.
                var size = value.unknownFields.size + User.ADAPTER.asRepeated().encodedSizeWithTag(1,
                        value.users)
                // These checks must mirror both encode methods, or the computed size would
                // disagree with the bytes actually written.
                if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
                        value.next_cursor)
                if (value.has_more) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: MutedStoryUsersResponse) {
                // Forward order writes tags 1, 2, 3 and then the unknown bytes.
                User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
                if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
                        value.next_cursor)
                if (value.has_more) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its output from the end backwards, so the steps run in
            // reverse order to produce the same layout as the forward encoder, with unknown fields
            // last.
            override fun encode(writer: ReverseProtoWriter, `value`: MutedStoryUsersResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.has_more) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
                if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
                        value.next_cursor)
                User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
            }

            override fun decode(reader: ProtoReader): MutedStoryUsersResponse {
                var users: MutableList<User> = mutableListOf()
                var next_cursor: String = ""
                var has_more: Boolean = false
                // forEachTag reads tags until the message ends and returns the bytes that
                // readUnknownField kept for tags not listed below.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Each tag-1 occurrence adds one User, so list order follows wire order;
                        // tags 2 and 3 are plain assignments, so a repeated one overwrites the
                        // earlier value.
                        1 -> users.add(User.ADAPTER.decode(reader))
                        2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
                        3 -> has_more = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return MutedStoryUsersResponse(
                    users = users,
                    next_cursor = next_cursor,
                    has_more = has_more,
                    unknownFields = unknownFields
                )
            }

            // Each User is redacted by its own adapter and unknown bytes are dropped, while the
            // cursor and flag are kept unchanged.
            override fun redact(`value`: MutedStoryUsersResponse): MutedStoryUsersResponse =
                value.copy(
                users = value.users.redactElements(User.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
