/*
 * Describes an audience list with its id, kind, name, a member count and the member users, and
 * handles protobuf encoding and decoding through ADAPTER. member_count is stored as its own field,
 * and nothing here ties it to members.size, so the two can differ. Scalar fields at their defaults
 * are left off the wire and come back as those defaults on decode, while members are written as
 * one User message per tag 5 entry. redact keeps the scalars and redacts each member through
 * User.ADAPTER.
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

class AudienceListView(
  val id: String,
  val kind: String,
  val name: String,
  val member_count: Int,
  members: List<User>,
  unknownFields: ByteString,
) : Message<AudienceListView, Nothing>(ADAPTER, unknownFields) {
  /**
   * Kept through immutableCopyOf, so the stored members can't be changed through the caller's list
   * after construction.
   */
  val members: List<User> = immutableCopyOf("members", members)

  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AudienceListView) return false
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (kind != other.kind) return false
    if (name != other.name) return false
    if (member_count != other.member_count) return false
    if (members != other.members) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + id.hashCode()
      result = result * 37 + kind.hashCode()
      result = result * 37 + name.hashCode()
      // member_count is added as its raw Int, with no hashCode call. For example, with result 10
      // and member_count 3 this step gives 373.
      result = result * 37 + member_count
      result = result * 37 + members.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Strings pass through sanitize before joining, and all four scalars print even when empty or
    // 0. Only an empty members list is omitted.
    result += """id=${sanitize(id)}"""
    result += """kind=${sanitize(kind)}"""
    result += """name=${sanitize(name)}"""
    result += """member_count=$member_count"""
    if (members.isNotEmpty()) result += """members=$members"""
    return result.joinToString(prefix = "AudienceListView{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AudienceListView> = object : ProtoAdapter<AudienceListView>(
      FieldEncoding.LENGTH_DELIMITED, 
      AudienceListView::class, 
      "type.googleapis.com/clientapi.stories.v1.AudienceListView", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: AudienceListView): Int {
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.kind != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.kind)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.name)
        // INT32 uses varint encoding, so a count of 5 takes 1 tag byte plus 1 value byte. A
        // negative count is sign-extended to 10 value bytes, 11 in all.
        if (value.member_count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.member_count)
        // Each member is sized as a separate length-delimited entry under tag 5, and an empty list
        // adds 0.
        size += User.ADAPTER.asRepeated().encodedSizeWithTag(5, value.members)
        return size
      }

      override fun encode(writer: ProtoWriter, value: AudienceListView) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.kind != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.kind)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.member_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.member_count)
        User.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.members)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: AudienceListView) {
        // Fields are written in reverse order with unknown fields first, because the reverse
        // writer builds the message from its end. The result matches the forward encode byte for
        // byte.
        writer.writeBytes(value.unknownFields)
        User.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.members)
        if (value.member_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.member_count)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.kind != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.kind)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      override fun decode(reader: ProtoReader): AudienceListView {
        var id: String = ""
        var kind: String = ""
        var name: String = ""
        var member_count: Int = 0
        val members = mutableListOf<User>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> kind = ProtoAdapter.STRING.decode(reader)
            3 -> name = ProtoAdapter.STRING.decode(reader)
            4 -> member_count = ProtoAdapter.INT32.decode(reader)
            // Members are appended in the order their tag 5 entries arrive. The count from tag 4
            // is read as it is and not checked against them.
            5 -> members.add(User.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return AudienceListView(
          id = id,
          kind = kind,
          name = name,
          member_count = member_count,
          members = members,
          unknownFields = unknownFields
        )
      }

      // Only members are redacted, element by element. id, kind, name and member_count are copied
      // unchanged, and unknown fields are cleared.
      override fun redact(value: AudienceListView): AudienceListView = AudienceListView(
        id = value.id,
        kind = value.kind,
        name = value.name,
        member_count = value.member_count,
        members = value.members.redactElements(User.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed at 0 for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
