/*
 * Carries one page of contacts as a list of User messages plus a cursor string, encoded as a
 * proto3 message through the companion ADAPTER. decode gathers each tag-1 record into a list and
 * keeps the tag-2 string. The constructor then copies that list into the users property. Encoding
 * writes every user, writes the cursor only when it is non-empty, and then writes the retained
 * unknown bytes.
 */
package clientapi.contacts.v1

import clientapi.common.v1.User
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

class ContactsListResponse(
  users: List<User>,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY
  )
  val cursor: String,
  unknownFields: ByteString
) : Message<ContactsListResponse, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "clientapi.common.v1.User#ADAPTER",
    label = WireField.Label.REPEATED
  )
  /**
   * The list is copied at construction, so later changes to the caller's list do not alter this
   * message or its cached hash.
   */
  val users: List<User> = immutableCopyOf("users", users)

  // This message has no builder.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ContactsListResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (users != other.users) return false
    if (cursor != other.cursor) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + users.hashCode()
      result = result * 37 + cursor.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty user list is left out of the text, while the cursor always appears and is passed
    // through sanitize.
    if (users.isNotEmpty()) result += """users=$users"""
    result += """cursor=${sanitize(cursor)}"""
    return result.joinToString(prefix = "ContactsListResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ContactsListResponse> = object : ProtoAdapter<ContactsListResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ContactsListResponse::class, 
      "type.googleapis.com/clientapi.contacts.v1.ContactsListResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/contacts/v1/contacts.proto"
    ) {
      override fun encodedSize(value: ContactsListResponse): Int {
        var size = value.unknownFields.size
        // The repeated adapter writes one length-delimited tag-1 record per user. An empty list
        // adds 0 bytes, so no emptiness test is needed, unlike the cursor below.
        size += User.ADAPTER.asRepeated().encodedSizeWithTag(1, value.users)
        if (value.cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.cursor)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ContactsListResponse) {
        User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front: unknown bytes, then the cursor, then the users. This yields the
      // same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ContactsListResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        User.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.users)
      }

      override fun decode(reader: ProtoReader): ContactsListResponse {
        val users = mutableListOf<User>()
        var cursor: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record is appended, so users keep their order on the wire. If tag 2
            // appears more than once, the last cursor read wins.
            1 -> users.add(User.ADAPTER.decode(reader))
            2 -> cursor = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ContactsListResponse(
          users = users,
          cursor = cursor,
          unknownFields = unknownFields
        )
      }

      // Each user is passed through User.ADAPTER.redact, the cursor is kept as is, and unknown
      // bytes are dropped.
      override fun redact(value: ContactsListResponse): ContactsListResponse = ContactsListResponse(
        users = value.users.redactElements(User.ADAPTER),
        cursor = value.cursor,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
