/*
 * Defines a proto3 message with three boolean badge flags and the Wire adapter that reads and
 * writes it. Each flag uses one of tags 1 to 3 and is written only when true, so an all-false
 * value encodes to its unknown field bytes alone. Tags the decoder does not recognize are kept in
 * unknownFields and written back on encode.
 */
package clientapi.common.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class UserBadges(
  val verified: Boolean,
  val premium: Boolean,
  val business: Boolean,
  unknownFields: ByteString,
) : Message<UserBadges, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder for this message; any call fails, so new values come from the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UserBadges) return false
    // Unknown bytes count toward equality, not only the three flags.
    if (unknownFields != other.unknownFields) return false
    if (verified != other.verified) return false
    if (premium != other.premium) return false
    if (business != other.business) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed. Each
    // flag is folded in by multiplying the running value by 37 and adding the flag's Boolean hash.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + verified.hashCode()
      result = result * 37 + premium.hashCode()
      result = result * 37 + business.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """verified=$verified"""
    result += """premium=$premium"""
    result += """business=$business"""
    return result.joinToString(prefix = "UserBadges{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UserBadges> = object : ProtoAdapter<UserBadges>(
      FieldEncoding.LENGTH_DELIMITED, 
      UserBadges::class, 
      "type.googleapis.com/clientapi.common.v1.UserBadges", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/common/v1/user.proto"
    ) {
      // Skips false flags exactly as encode does. Each true flag adds one tag byte and one value
      // byte, so all three true add 6 bytes to the unknown field size.
      override fun encodedSize(value: UserBadges): Int {
        var size = value.unknownFields.size
        if (value.verified) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.verified)
        if (value.premium) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.premium)
        if (value.business) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.business)
        return size
      }

      override fun encode(writer: ProtoWriter, value: UserBadges) {
        if (value.verified) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.verified)
        if (value.premium) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.premium)
        if (value.business) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.business)
        writer.writeBytes(value.unknownFields)
      }

      // Fields are written in reverse tag order, with unknown bytes first. This makes the reverse
      // writer's output match the forward order: tags 1, 2 and 3, then the unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: UserBadges) {
        writer.writeBytes(value.unknownFields)
        if (value.business) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.business)
        if (value.premium) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.premium)
        if (value.verified) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.verified)
      }

      override fun decode(reader: ProtoReader): UserBadges {
        var verified: Boolean = false
        var premium: Boolean = false
        var business: Boolean = false
        // Absent tags leave their flags false, and a repeated tag keeps its last value. Any other
        // tag is collected into the returned unknown bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> verified = ProtoAdapter.BOOL.decode(reader)
            2 -> premium = ProtoAdapter.BOOL.decode(reader)
            3 -> business = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UserBadges(
          verified = verified,
          premium = premium,
          business = business,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; all three flags are copied unchanged.
      override fun redact(value: UserBadges): UserBadges = UserBadges(
        verified = value.verified,
        premium = value.premium,
        business = value.business,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
