/*
 * Wraps a list of Reaction messages in a proto3 response and provides its Wire adapter. The list
 * is field 1, and it is encoded and decoded one element at a time through Reaction.ADAPTER, so
 * each entry follows that type's rules for defaults and unknown fields. The constructor stores an
 * immutable copy of the list. Equality, hashing and redaction all work on that copy together with
 * the unknown bytes kept from decoding.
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
import okio.ByteString

class ReactionCatalogResponse(
  reactions: List<Reaction> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ReactionCatalogResponse, Nothing>(ADAPTER, unknownFields) {
  @JvmField
  val reactions: List<Reaction> = immutableCopyOf("reactions", reactions)

  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ReactionCatalogResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (reactions != other.reactions) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + reactions.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so a default instance prints as ReactionCatalogResponse{}.
    if (reactions.isNotEmpty()) result += """reactions=$reactions"""
    return result.joinToString(prefix = "ReactionCatalogResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ReactionCatalogResponse> = object : ProtoAdapter<ReactionCatalogResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ReactionCatalogResponse::class, 
      "type.googleapis.com/clientapi.reactions.v1.ReactionCatalogResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reactions/v1/reactions.proto"
    ) {
      override fun encodedSize(value: ReactionCatalogResponse): Int {
        // The repeated adapter counts one tagged, length-prefixed entry for each reaction; for
        // example, an empty list adds zero bytes, so only the unknown fields are counted.
        return value.unknownFields.size + Reaction.ADAPTER.asRepeated().encodedSizeWithTag(1, value.reactions)
      }

      override fun encode(writer: ProtoWriter, value: ReactionCatalogResponse) {
        Reaction.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.reactions)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds its output from the end, so the unknown fields are written first
      // in order to come out after the list.
      override fun encode(writer: ReverseProtoWriter, value: ReactionCatalogResponse) {
        writer.writeBytes(value.unknownFields)
        Reaction.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.reactions)
      }

      override fun decode(reader: ProtoReader): ReactionCatalogResponse {
        val reactions = mutableListOf<Reaction>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag 1 carries one reaction, so entries are appended in the order they arrive
            // instead of replacing one another.
            1 -> reactions.add(Reaction.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable list built above is passed in, and the constructor's immutableCopyOf gives
        // the new message its own unchangeable copy.
        return ReactionCatalogResponse(
          reactions = reactions,
          unknownFields = unknownFields
        )
      }

      override fun redact(value: ReactionCatalogResponse): ReactionCatalogResponse = ReactionCatalogResponse(
        reactions = value.reactions.redactElements(Reaction.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
