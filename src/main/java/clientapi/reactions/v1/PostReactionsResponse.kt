/*
 * Carries one page of PostReaction entries plus a cursor string, and converts it to and from
 * protobuf through the companion ADAPTER. The entries form repeated field 1, and
 * PostReaction.ADAPTER sizes, writes, reads and redacts each one; the cursor is field 2. decode
 * gathers entries into a mutable list that the constructor passes to immutableCopyOf for the
 * reactions property. Unknown fields survive decode and encode, and hashCode caches its result in
 * the inherited hashCode field.
 */
package clientapi.reactions.v1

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

public class PostReactionsResponse(
  reactions: List<PostReaction> = emptyList(),
  public val cursor: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PostReactionsResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The public reactions holds whatever immutableCopyOf returns for the parameter, under the name
   * "reactions". The class never changes it after construction.
   */
  public val reactions: List<PostReaction> = immutableCopyOf("reactions", reactions)

  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported on Android")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostReactionsResponse) return false
    if (unknownFields != other.unknownFields) return false
    // Lists compare element by element in order, so the same reactions in a different order make
    // the responses unequal.
    if (reactions != other.reactions) return false
    if (cursor != other.cursor) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + reactions.hashCode()
      result = result * 37 + cursor.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out of the text, while cursor is always printed.
    if (reactions.isNotEmpty()) result += """reactions=$reactions"""
    result += """cursor=${sanitize(cursor)}"""
    return result.joinToString(prefix = "PostReactionsResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostReactionsResponse> = object : ProtoAdapter<PostReactionsResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostReactionsResponse::class, 
      "type.googleapis.com/clientapi.reactions.v1.PostReactionsResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reactions/v1/reactions.proto"
    ) {
      public override fun encodedSize(`value`: PostReactionsResponse): Int {
        var size = value.unknownFields.size
        // An empty list adds 0 bytes, so no emptiness check is needed. Each entry carries its own
        // key and length prefix, so two entries of 6 bytes each add 2 × (1 + 1 + 6) = 16.
        size += PostReaction.ADAPTER.asRepeated().encodedSizeWithTag(1, value.reactions)
        if (value.cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.cursor)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PostReactionsResponse) {
        PostReaction.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.reactions)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PostReactionsResponse) {
        // The reverse writer fills from the back, so the cursor goes in before the list to end up
        // after it, matching encode(ProtoWriter).
        writer.writeBytes(value.unknownFields)
        if (value.cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cursor)
        PostReaction.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.reactions)
      }

      public override fun decode(reader: ProtoReader): PostReactionsResponse {
        val reactions = mutableListOf<PostReaction>()
        var cursor: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag 1 appends one entry, so entries keep their wire order even when other tags
            // sit between them. A repeated tag 2 overwrites the cursor.
            1 -> reactions.add(PostReaction.ADAPTER.decode(reader))
            2 -> cursor = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PostReactionsResponse(
          reactions = reactions,
          cursor = cursor,
          unknownFields = unknownFields
        )
      }

      public override fun redact(`value`: PostReactionsResponse): PostReactionsResponse = PostReactionsResponse(
        reactions = value.reactions.redactElements(PostReaction.ADAPTER),
        cursor = value.cursor,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
