/*
 * Defines a request message with no fields and its nested Response, each turned into protobuf
 * bytes and back by its own companion ADAPTER. The request carries only unknownFields, so encoding
 * it writes just those bytes, and a default request encodes to zero bytes. Response bundles a user
 * level, a list of LevelInfo, the next unlock and the XP rules. It sizes, writes, reads and
 * redacts each nested message through that type's own ADAPTER under tags 1 to 4, so encodedSize
 * and both encode methods must stay in step.
 */
package clientapi.levels.v1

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

class GetMyLevel(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetMyLevel, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder: calling this always throws AssertionError, so requests are made only
   * through the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetMyLevel) return false
    // Equality rests only on the unknown bytes, so every request built with defaults equals every
    // other.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is not cached here, because it comes from a single field.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Unknown fields are never printed, so unequal requests all print the same text.
   */
  override fun toString(): String = "GetMyLevel{}"

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetMyLevel> = object : ProtoAdapter<GetMyLevel>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetMyLevel::class, 
      "type.googleapis.com/clientapi.levels.v1.GetMyLevel", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/levels/v1/levels.proto"
    ) {
      override fun encodedSize(`value`: GetMyLevel): Int {
        // The size is just the length of the unknown bytes, because there are no known fields to
        // add.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetMyLevel) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetMyLevel) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetMyLevel {
        // Every tag is routed to readUnknownField, so any field in the input is kept as raw bytes
        // and written back unchanged by encode.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return GetMyLevel(
          unknownFields = unknownFields
        )
      }

      // Redaction always yields an empty request.
      override fun redact(`value`: GetMyLevel): GetMyLevel = GetMyLevel(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }

  class Response(
    user: UserLevel? = null,
    levels: List<LevelInfo> = emptyList(),
    next_unlock: NextUnlock? = null,
    xp_rules: XpRules? = null,
    unknownFields: ByteString = ByteString.EMPTY,
  ) : Message<Response, Nothing>(ADAPTER, unknownFields) {
    /**
     * A null message field is absent from the wire. A non-null one is always written, even when
     * its own content is all defaults, and then costs a tag byte plus a zero length byte.
     */
    val user: UserLevel? = user

    val next_unlock: NextUnlock? = next_unlock

    val xp_rules: XpRules? = xp_rules

    /**
     * The list is copied at construction, so later changes to the caller's list do not show up in
     * this message.
     */
    val levels: List<LevelInfo> = immutableCopyOf("levels", levels)

    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is Response) return false
      if (unknownFields != other.unknownFields) return false
      if (user != other.user) return false
      if (levels != other.levels) return false
      if (next_unlock != other.next_unlock) return false
      if (xp_rules != other.xp_rules) return false
      return true
    }

    override fun hashCode(): Int {
      // The hash is cached like Capability's. Null fields go through Kotlin's nullable hashCode
      // and add 0 before the multiply.
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + user.hashCode()
        result = result * 37 + levels.hashCode()
        result = result * 37 + next_unlock.hashCode()
        result = result * 37 + xp_rules.hashCode()
        hashCode = result
      }
      return result
    }

    /**
     * Only non-null fields and a non-empty list are printed, so a default Response prints
     * "Response{}".
     */
    override fun toString(): String = buildList<String> {
      if (user != null) add("user=$user")
      if (levels.isNotEmpty()) add("levels=$levels")
      if (next_unlock != null) add("next_unlock=$next_unlock")
      if (xp_rules != null) add("xp_rules=$xp_rules")
    }.joinToString(prefix = "Response{", separator = ", ", postfix = "}")

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<Response> = object : ProtoAdapter<Response>(
        FieldEncoding.LENGTH_DELIMITED, 
        Response::class, 
        "type.googleapis.com/clientapi.levels.v1.GetMyLevel.Response", 
        Syntax.PROTO_3, 
        null, 
        "clientapi/levels/v1/levels.proto"
      ) {
        override fun encodedSize(`value`: Response): Int {
          var size = value.unknownFields.size
          if (value.user != null) size += UserLevel.ADAPTER.encodedSizeWithTag(1, value.user)
          // The repeated adapter sizes each element as its own tag-2 record, and an empty list
          // adds 0, which is why there is no null or empty check here. For example, two LevelInfo
          // values that each encode to 3 bytes add 2 × (1 + 1 + 3) = 10 bytes.
          size += LevelInfo.ADAPTER.asRepeated().encodedSizeWithTag(2, value.levels)
          if (value.next_unlock != null) size += NextUnlock.ADAPTER.encodedSizeWithTag(3, value.next_unlock)
          if (value.xp_rules != null) size += XpRules.ADAPTER.encodedSizeWithTag(4, value.xp_rules)
          return size
        }

        override fun encode(writer: ProtoWriter, `value`: Response) {
          if (value.user != null) UserLevel.ADAPTER.encodeWithTag(writer, 1, value.user)
          // Each list element is written as a separate tag-2 record.
          LevelInfo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.levels)
          if (value.next_unlock != null) NextUnlock.ADAPTER.encodeWithTag(writer, 3, value.next_unlock)
          if (value.xp_rules != null) XpRules.ADAPTER.encodeWithTag(writer, 4, value.xp_rules)
          writer.writeBytes(value.unknownFields)
        }

        override fun encode(writer: ReverseProtoWriter, `value`: Response) {
          // Fields go in descending tag order so that the reverse writer produces the same bytes
          // as the forward encode.
          writer.writeBytes(value.unknownFields)
          if (value.xp_rules != null) XpRules.ADAPTER.encodeWithTag(writer, 4, value.xp_rules)
          if (value.next_unlock != null) NextUnlock.ADAPTER.encodeWithTag(writer, 3, value.next_unlock)
          LevelInfo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.levels)
          if (value.user != null) UserLevel.ADAPTER.encodeWithTag(writer, 1, value.user)
        }

        override fun decode(reader: ProtoReader): Response {
          var user: UserLevel? = null
          // Tag-2 records are appended in the order they arrive, and the constructor then makes
          // its own copy of this mutable list.
          val levels = mutableListOf<LevelInfo>()
          var next_unlock: NextUnlock? = null
          var xp_rules: XpRules? = null
          val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              // If tag 1 appears more than once, the later decoded message replaces the earlier
              // one rather than being merged with it.
              1 -> user = UserLevel.ADAPTER.decode(reader)
              2 -> levels.add(LevelInfo.ADAPTER.decode(reader))
              3 -> next_unlock = NextUnlock.ADAPTER.decode(reader)
              4 -> xp_rules = XpRules.ADAPTER.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return Response(
            user = user,
            levels = levels,
            next_unlock = next_unlock,
            xp_rules = xp_rules,
            unknownFields = unknownFields
          )
        }

        // Nested messages are redacted through their own adapters. Unknown fields are always
        // dropped.
        override fun redact(`value`: Response): Response = Response(
          user = value.user?.let(UserLevel.ADAPTER::redact),
          levels = value.levels.redactElements(LevelInfo.ADAPTER),
          next_unlock = value.next_unlock?.let(NextUnlock.ADAPTER::redact),
          xp_rules = value.xp_rules?.let(XpRules.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
        )
      }

      private const val serialVersionUID: Long = 0L
    }
  }
}
