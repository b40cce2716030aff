/*
 * Carries a request for account extras: a list of account uuids and a list of AccountExtraKind
 * values choosing what to include, both empty by default. The companion ADAPTER sizes, encodes,
 * decodes and redacts it. Each list element is written as its own tagged field, uuids under tag 1
 * and kinds under tag 2, followed by any unknown fields. Decoding appends elements in the order
 * they are read, so both order and duplicates are kept.
 */
package clientapi.accounts.v1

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

public class GetAccountExtrasRequest(
  uuids: List<String> = emptyList(),
  include: List<AccountExtraKind> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetAccountExtrasRequest, Nothing>(ADAPTER, unknownFields) {
  public val uuids: List<String> = immutableCopyOf("uuids", uuids)

  public val include: List<AccountExtraKind> = immutableCopyOf("include", include)

  @Deprecated(
    message = "Builders are not supported in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetAccountExtrasRequest) return false
    if (unknownFields != other.unknownFields) return false
    // List equality depends on order, so the same uuids in a different order make two requests
    // unequal.
    if (uuids != other.uuids) return false
    if (include != other.include) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uuids.hashCode()
      result = result * 37 + include.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty lists are left out of the text, so an all-empty request prints as
    // GetAccountExtrasRequest{}.
    if (uuids.isNotEmpty()) result += """uuids=${sanitize(uuids)}"""
    if (include.isNotEmpty()) result += """include=$include"""
    return result.joinToString(prefix = "GetAccountExtrasRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GetAccountExtrasRequest> = object :
        ProtoAdapter<GetAccountExtrasRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetAccountExtrasRequest::class, 
      "type.googleapis.com/clientapi.accounts.v1.GetAccountExtrasRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/accounts/v1/accounts.proto"
    ) {
      override fun encodedSize(`value`: GetAccountExtrasRequest): Int {
        var size = value.unknownFields.size
        // Each element costs its own key byte plus length and data: uuids ["a", "b"] add 2 × (1 +
        // 1 + 1) = 6 bytes, and an empty list adds 0.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.uuids)
        size += AccountExtraKind.ADAPTER.asRepeated().encodedSizeWithTag(2, value.include)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetAccountExtrasRequest) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uuids)
        AccountExtraKind.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.include)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetAccountExtrasRequest) {
        writer.writeBytes(value.unknownFields)
        // This is the forward order reversed, so the reverse writer still produces uuids first,
        // then include, then unknown fields.
        AccountExtraKind.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.include)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uuids)
      }

      override fun decode(reader: ProtoReader): GetAccountExtrasRequest {
        val uuids = mutableListOf<String>()
        val include = mutableListOf<AccountExtraKind>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> uuids.add(ProtoAdapter.STRING.decode(reader))
            // tryDecode appends the decoded kind to include; a number with no matching
            // AccountExtraKind constant throws instead.
            2 -> try {
              AccountExtraKind.ADAPTER.tryDecode(reader, include)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // The unmatched number is stored as an unknown varint under tag 2, so it survives
              // re-encoding, though it is then written after the known fields. For example, if 9
              // has no constant, it ends up in unknownFields and not in include.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetAccountExtrasRequest(
          uuids = uuids,
          include = include,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are dropped; both lists are carried over unchanged.
      override fun redact(`value`: GetAccountExtrasRequest): GetAccountExtrasRequest = GetAccountExtrasRequest(
        uuids = value.uuids,
        include = value.include,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
