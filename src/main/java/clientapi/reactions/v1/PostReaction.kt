/*
 * Pairs an optional User with a reaction string and converts it to and from protobuf through the
 * companion ADAPTER. The nested user is handed to User.ADAPTER for sizing, writing, reading and
 * redaction. Fields other than 1 and 2 are kept in unknownFields across decode and encode.
 * Instances are immutable, and hashCode caches its result in the inherited hashCode field.
 */
package clientapi.reactions.v1

import clientapi.common.v1.User
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class PostReaction(
  public val user: User? = null,
  public val reaction: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PostReaction, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported on Android")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostReaction) return false
    if (unknownFields != other.unknownFields) return false
    // user is compared with its own equals, so its nested contents decide equality. Unknown fields
    // at this level also count.
    if (user != other.user) return false
    if (reaction != other.reaction) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null user contributes 0, so the result is (u*37 + 0)*37 + r, where u and r are the
      // hashes of unknownFields and reaction.
      result = result * 37 + (user?.hashCode() ?: 0)
      result = result * 37 + reaction.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // A null user is left out of the text, while reaction is always printed, even when empty.
    if (user != null) result += """user=$user"""
    result += """reaction=${sanitize(reaction)}"""
    return result.joinToString(prefix = "PostReaction{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostReaction> = object : ProtoAdapter<PostReaction>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostReaction::class, 
      "type.googleapis.com/clientapi.reactions.v1.PostReaction", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reactions/v1/reactions.proto"
    ) {
      public override fun encodedSize(`value`: PostReaction): Int {
        var size = value.unknownFields.size
        // The user is written as a length-delimited field under tag 1: a key byte, a varint of the
        // nested size, then the nested bytes. A user whose own encoding is 20 bytes therefore adds
        // 22.
        if (value.user != null) size += User.ADAPTER.encodedSizeWithTag(1, value.user)
        if (value.reaction != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.reaction)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PostReaction) {
        if (value.user != null) User.ADAPTER.encodeWithTag(writer, 1, value.user)
        if (value.reaction != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reaction)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PostReaction) {
        // The reverse writer builds from the back, so writing unknown fields, then reaction, then
        // user leaves the buffer reading user, reaction, unknown fields, just as
        // encode(ProtoWriter) does.
        writer.writeBytes(value.unknownFields)
        if (value.reaction != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reaction)
        if (value.user != null) User.ADAPTER.encodeWithTag(writer, 1, value.user)
      }

      public override fun decode(reader: ProtoReader): PostReaction {
        var user: User? = null
        var reaction: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A second tag 1 replaces the user decoded earlier rather than merging with it.
            1 -> user = User.ADAPTER.decode(reader)
            2 -> reaction = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PostReaction(
          user = user,
          reaction = reaction,
          unknownFields = unknownFields
        )
      }

      public override fun redact(`value`: PostReaction): PostReaction = PostReaction(
        user = value.user?.let(User.ADAPTER::redact),
        reaction = value.reaction,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
