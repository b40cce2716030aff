/*
 * Holds two string identifiers, a TargetActionType, an optional extra string and a list of phone
 * number strings as an immutable proto3 message, which the companion ADAPTER encodes and decodes.
 * Empty strings and TARGET_ACTION_TYPE_UNSPECIFIED count as defaults and are not written. The
 * nullable extra_data and the repeated list have no such default check. Unknown tags and unknown
 * action type numbers go to unknownFields, which take part in equality and hashing and which
 * redact removes.
 */
package clientapi.posts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

class TargetAd(
  val campaign_id: String,
  val event_id: String,
  val action_type: TargetActionType,
  val extra_data: String?,
  phone_numbers: List<String>,
  unknownFields: ByteString,
) : Message<TargetAd, Nothing>(ADAPTER, unknownFields) {
  /**
   * The public property holds the result of immutableCopyOf on the constructor argument, not the
   * argument itself; decode passes in a mutableListOf, and callers should treat phone_numbers as
   * read-only.
   */
  val phone_numbers: List<String> = immutableCopyOf("phone_numbers", phone_numbers)

  // This message has no builder.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * phone_numbers is compared by contents in order, so the same numbers in a different order make
   * two messages unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TargetAd) return false
    if (unknownFields != other.unknownFields) return false
    if (campaign_id != other.campaign_id) return false
    if (event_id != other.event_id) return false
    if (action_type != other.action_type) return false
    if (extra_data != other.extra_data) return false
    if (phone_numbers != other.phone_numbers) return false
    return true
  }

  /**
   * This is cached in the inherited hashCode field, with 0 meaning not yet computed. A null
   * extra_data contributes 0, and the list's hash depends on element order.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + campaign_id.hashCode()
      result = result * 37 + event_id.hashCode()
      result = result * 37 + action_type.hashCode()
      result = result * 37 + (extra_data?.hashCode() ?: 0)
      result = result * 37 + phone_numbers.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * String values pass through sanitize before printing. extra_data is left out when null and
   * phone_numbers when empty, while campaign_id, event_id and action_type always appear, even at
   * their defaults.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """campaign_id=${sanitize(campaign_id)}"""
    result += """event_id=${sanitize(event_id)}"""
    result += """action_type=$action_type"""
    if (extra_data != null) result += """extra_data=${sanitize(extra_data)}"""
    if (phone_numbers.isNotEmpty()) result += """phone_numbers=${sanitize(phone_numbers)}"""
    return result.joinToString(prefix = "TargetAd{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TargetAd> = object : ProtoAdapter<TargetAd>(
      FieldEncoding.LENGTH_DELIMITED, 
      TargetAd::class, 
      "type.googleapis.com/clientapi.posts.v1.TargetAd", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      // The skip conditions must mirror encode. Example: campaign_id "abc" alone adds 5 bytes, one
      // key byte for tag 1, one length byte and three characters.
      override fun encodedSize(value: TargetAd): Int {
        var size = value.unknownFields.size
        if (value.campaign_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.campaign_id)
        if (value.event_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.event_id)
        if (value.action_type != TargetActionType.TARGET_ACTION_TYPE_UNSPECIFIED) size +=
            TargetActionType.ADAPTER.encodedSizeWithTag(3, value.action_type)
        // extra_data has no empty-string check, so an empty but non-null value is passed to the
        // adapter rather than skipped as an empty campaign_id would be.
        size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.extra_data)
        // Each phone number is sized as its own tag-5 entry, because strings are length-delimited
        // and cannot be packed.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(5, value.phone_numbers)
        return size
      }

      // Tags 1 through 5 are written in order, then the preserved unknown bytes.
      override fun encode(writer: ProtoWriter, value: TargetAd) {
        if (value.campaign_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.campaign_id)
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.event_id)
        if (value.action_type != TargetActionType.TARGET_ACTION_TYPE_UNSPECIFIED)
            TargetActionType.ADAPTER.encodeWithTag(writer, 3, value.action_type)
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.extra_data)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 5, value.phone_numbers)
        writer.writeBytes(value.unknownFields)
      }

      // This runs in mirror order for the reverse writer, unknown bytes first and campaign_id
      // last, so the final bytes match the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: TargetAd) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 5, value.phone_numbers)
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.extra_data)
        if (value.action_type != TargetActionType.TARGET_ACTION_TYPE_UNSPECIFIED)
            TargetActionType.ADAPTER.encodeWithTag(writer, 3, value.action_type)
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.event_id)
        if (value.campaign_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.campaign_id)
      }

      // The defaults "", UNSPECIFIED, null and an empty list apply to tags that never appear.
      // Scalar tags keep their last occurrence, while tag 5 accumulates.
      override fun decode(reader: ProtoReader): TargetAd {
        var campaign_id: String = ""
        var event_id: String = ""
        var action_type: TargetActionType = TargetActionType.TARGET_ACTION_TYPE_UNSPECIFIED
        var extra_data: String? = null
        val phone_numbers = mutableListOf<String>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> campaign_id = ProtoAdapter.STRING.decode(reader)
            2 -> event_id = ProtoAdapter.STRING.decode(reader)
            3 -> try {
              action_type = TargetActionType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unknown action type number is kept as a varint unknown field under tag 3 and
              // action_type stays UNSPECIFIED, so re-encoding preserves the number.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> extra_data = ProtoAdapter.STRING.decode(reader)
            // Each tag-5 occurrence appends in wire order, so entries spread across the message
            // are rebuilt in sequence.
            5 -> phone_numbers.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return TargetAd(
          campaign_id = campaign_id,
          event_id = event_id,
          action_type = action_type,
          extra_data = extra_data,
          phone_numbers = phone_numbers,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is dropped; phone_numbers and the other fields are copied unchanged, so
      // none of them is hidden by redaction.
      override fun redact(value: TargetAd): TargetAd = TargetAd(
        campaign_id = value.campaign_id,
        event_id = value.event_id,
        action_type = value.action_type,
        extra_data = value.extra_data,
        phone_numbers = value.phone_numbers,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
