/*
 * Carries a profile name and an optional Avatar as an immutable proto3 message, and the companion
 * ADAPTER sizes, writes, reads and redacts it on the protobuf wire. The Avatar is nested as a
 * length-delimited field, and Avatar.ADAPTER handles it in each of those steps. A null avatar is
 * left off the wire, and decode yields null when field 2 is absent.
 */
package clientapi.auth.v1

import clientapi.common.v1.Avatar
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class GetProfileResponse(
  profile_name: String,
  avatar: Avatar?,
  unknownFields: ByteString,
) : Message<GetProfileResponse, Nothing>(ADAPTER, unknownFields) {
  public val profile_name: String = profile_name

  public val avatar: Avatar? = avatar

  override public fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported for proto3 messages")

  override public fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetProfileResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (profile_name != other.profile_name) return false
    if (avatar != other.avatar) return false
    return true
  }

  override public fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + profile_name.hashCode()
      // Kotlin's hashCode on a nullable value gives 0 for null, so a missing avatar needs no
      // separate check.
      result = result * 37 + avatar.hashCode()
      hashCode = result
    }
    return result
  }

  override public fun toString(): String {
    val result = mutableListOf<String>()
    result += """profile_name=${sanitize(profile_name)}"""
    // A null avatar is left out of the text entirely, while profile_name is listed even when it is
    // empty.
    if (avatar != null) result += """avatar=$avatar"""
    return result.joinToString(prefix = "GetProfileResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GetProfileResponse> = object :
        ProtoAdapter<GetProfileResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetProfileResponse::class, 
      "type.googleapis.com/clientapi.auth.v1.GetProfileResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      override fun encodedSize(value: GetProfileResponse): Int {
        var size = value.unknownFields.size
        if (value.profile_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.profile_name)
        // The nested size includes the avatar's own length prefix, so it must agree with what
        // Avatar.ADAPTER writes.
        if (value.avatar != null) size += Avatar.ADAPTER.encodedSizeWithTag(2, value.avatar)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetProfileResponse) {
        if (value.profile_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.profile_name)
        if (value.avatar != null) Avatar.ADAPTER.encodeWithTag(writer, 2, value.avatar)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetProfileResponse) {
        writer.writeBytes(value.unknownFields)
        // Avatar, the higher tag, is written before profile_name because the reverse writer
        // prepends. This keeps profile_name first in the output, as in the forward encode.
        if (value.avatar != null) Avatar.ADAPTER.encodeWithTag(writer, 2, value.avatar)
        if (value.profile_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.profile_name)
      }

      override fun decode(reader: ProtoReader): GetProfileResponse {
        var profile_name: String = ""
        var avatar: Avatar? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> profile_name = ProtoAdapter.STRING.decode(reader)
            // If field 2 appears more than once, each later occurrence replaces the earlier
            // Avatar.
            2 -> avatar = Avatar.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetProfileResponse(
          profile_name = profile_name,
          avatar = avatar,
          unknownFields = unknownFields
        )
      }

      // The avatar also goes through Avatar.ADAPTER's redact, while profile_name is copied
      // unchanged and the unknown bytes are dropped.
      override fun redact(value: GetProfileResponse): GetProfileResponse = GetProfileResponse(
        profile_name = value.profile_name,
        avatar = value.avatar?.let(Avatar.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
