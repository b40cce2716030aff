/*
 * Holds the optional story badge and the user id for one account and converts it to and from
 * proto3 bytes with Wire. The companion ADAPTER does all sizing, encoding, decoding and redaction,
 * and is handed to the Message base so the base can serialize the instance. Fields left at their
 * proto3 default, a null badge or an empty user_id, are skipped on encode and come back as those
 * same defaults on decode, so they round-trip equal. Tags the decoder does not recognize are kept
 * in unknownFields and written back after the known fields.
 */
package clientapi.accounts.v1

import clientapi.common.v1.UserStoryBadge
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * AccountExtras are extra metadata about the account.
 */
public class AccountExtras(
  public val story_badge: UserStoryBadge?,
  public val user_id: String,
  unknownFields: ByteString,
) : Message<AccountExtras, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Builders are not supported in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so instances are only made through the constructor or ADAPTER.decode.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AccountExtras) return false
    if (unknownFields != other.unknownFields) return false
    if (story_badge != other.story_badge) return false
    if (user_id != other.user_id) return false
    return true
  }

  override fun hashCode(): Int {
    // The cache field lives in the Message base and zero means not yet computed, so a message
    // whose hash works out to zero is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (story_badge?.hashCode() ?: 0)
      result = result * 37 + user_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null badge is left out of the text, while user_id is always printed, even when empty.
    if (story_badge != null) result += """story_badge=$story_badge"""
    result += """user_id=${sanitize(user_id)}"""
    return result.joinToString(prefix = "AccountExtras{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<AccountExtras> = object : ProtoAdapter<AccountExtras>(
      FieldEncoding.LENGTH_DELIMITED, 
      AccountExtras::class, 
      "type.googleapis.com/clientapi.accounts.v1.AccountExtras", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/accounts/v1/accounts.proto"
    ) {
      override fun encodedSize(`value`: AccountExtras): Int {
        var size = value.unknownFields.size
        if (value.story_badge != null) size += UserStoryBadge.ADAPTER.encodedSizeWithTag(1,
            value.story_badge)
        // Example: user_id "abc" adds one key byte for tag 2, one length byte and three data
        // bytes, 5 in total; an empty id adds nothing, matching what encode writes.
        if (value.user_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.user_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AccountExtras) {
        if (value.story_badge != null) UserStoryBadge.ADAPTER.encodeWithTag(writer, 1,
            value.story_badge)
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: AccountExtras) {
        // The reverse writer fills its buffer from the end, so writing unknown fields, then tag 2,
        // then tag 1 gives the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_id)
        if (value.story_badge != null) UserStoryBadge.ADAPTER.encodeWithTag(writer, 1,
            value.story_badge)
      }

      override fun decode(reader: ProtoReader): AccountExtras {
        var story_badge: UserStoryBadge? = null
        var user_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag overwrites the earlier value here, so the last occurrence read wins.
            1 -> story_badge = UserStoryBadge.ADAPTER.decode(reader)
            2 -> user_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AccountExtras(
          story_badge = story_badge,
          user_id = user_id,
          unknownFields = unknownFields
        )
      }

      // Redaction drops unknown fields and redacts the nested badge through its own adapter, but
      // keeps user_id unchanged.
      override fun redact(`value`: AccountExtras): AccountExtras = AccountExtras(
        story_badge = value.story_badge?.let(UserStoryBadge.ADAPTER::redact),
        user_id = value.user_id,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
