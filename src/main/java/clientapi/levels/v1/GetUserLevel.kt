/*
 * Defines a request message with no declared fields and its nested Response. Each one has a Wire
 * ProtoAdapter that sizes, encodes, decodes and redacts it as proto3 bytes. Decoding reads tags
 * one by one into local variables and keeps unrecognized tags as unknownFields. Encoding writes
 * the set fields in tag order and then the unknown bytes, so those bytes survive a round trip.
 * Response holds two optional UserLevel values, a repeated LevelInfo list and an optional
 * NextUnlock, and hands each of them to that type's own ADAPTER.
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

public class GetUserLevel(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetUserLevel, Nothing>(ADAPTER, unknownFields) {
  /**
   * Always throws, so instances come only from the constructor or from decode.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetUserLevel) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash depends only on unknownFields, matching equals, so every instance decoded from empty
   * input has the same hash.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Unknown bytes are not printed, so two unequal instances can print the same text.
   */
  override fun toString(): String = "GetUserLevel{}"

  public class Response(
    public val me: UserLevel? = null,
    public val user: UserLevel? = null,
    levels: List<LevelInfo> = emptyList(),
    public val next_unlock: NextUnlock? = null,
    unknownFields: ByteString = ByteString.EMPTY,
  ) : Message<Response, Nothing>(ADAPTER, unknownFields) {
    /**
     * Defaults to an empty list rather than null, so toString and the adapter test for emptiness
     * and never for null.
     */
    public val levels: List<LevelInfo> = immutableCopyOf("levels", levels)

    public override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    public override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is Response) return false
      if (unknownFields != other.unknownFields) return false
      if (me != other.me) return false
      if (user != other.user) return false
      if (levels != other.levels) return false
      if (next_unlock != other.next_unlock) return false
      return true
    }

    public override fun hashCode(): Int {
      // Reads the hash cached in the field inherited from Message, where 0 means it has not been
      // computed yet. Each step multiplies by 37 and adds the next field's hash, and an absent
      // field adds 0.
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + (me?.hashCode() ?: 0)
        result = result * 37 + (user?.hashCode() ?: 0)
        result = result * 37 + levels.hashCode()
        result = result * 37 + (next_unlock?.hashCode() ?: 0)
        hashCode = result
      }
      return result
    }

    public override fun toString(): String {
      val result = mutableListOf<String>()
      // Absent fields and an empty list are left out, so a Response with nothing set prints as
      // Response{}.
      if (me != null) result += """me=$me"""
      if (user != null) result += """user=$user"""
      if (levels.isNotEmpty()) result += """levels=$levels"""
      if (next_unlock != null) result += """next_unlock=$next_unlock"""
      return result.joinToString(prefix = "Response{", separator = ", ", postfix = "}")
    }

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<Response> = object : ProtoAdapter<Response>(
        FieldEncoding.LENGTH_DELIMITED, 
        Response::class, 
        "type.googleapis.com/clientapi.levels.v1.GetUserLevel.Response", 
        Syntax.PROTO_3, 
        null, 
        "clientapi/levels/v1/levels.proto"
      ) {
        // Must agree byte for byte with both encode methods. The size covers the unknown bytes
        // plus each set field's tag, length prefix and body.
        public override fun encodedSize(`value`: Response): Int {
          var size = value.unknownFields.size
          if (value.me != null) size += UserLevel.ADAPTER.encodedSizeWithTag(1, value.me)
          if (value.user != null) size += UserLevel.ADAPTER.encodedSizeWithTag(2, value.user)
          // The repeated adapter counts one tagged entry per LevelInfo and 0 for an empty list, so
          // no check is needed here.
          size += LevelInfo.ADAPTER.asRepeated().encodedSizeWithTag(3, value.levels)
          if (value.next_unlock != null) size += NextUnlock.ADAPTER.encodedSizeWithTag(4, value.next_unlock)
          return size
        }

        // Writes fields in ascending tag order, then appends the unknown bytes last.
        public override fun encode(writer: ProtoWriter, `value`: Response) {
          if (value.me != null) UserLevel.ADAPTER.encodeWithTag(writer, 1, value.me)
          if (value.user != null) UserLevel.ADAPTER.encodeWithTag(writer, 2, value.user)
          LevelInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.levels)
          if (value.next_unlock != null) NextUnlock.ADAPTER.encodeWithTag(writer, 4, value.next_unlock)
          writer.writeBytes(value.unknownFields)
        }

        // The reverse writer builds its output from the end, so these steps run in the mirror
        // order of the forward encode to produce the same bytes.
        public override fun encode(writer: ReverseProtoWriter, `value`: Response) {
          writer.writeBytes(value.unknownFields)
          if (value.next_unlock != null) NextUnlock.ADAPTER.encodeWithTag(writer, 4, value.next_unlock)
          LevelInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.levels)
          if (value.user != null) UserLevel.ADAPTER.encodeWithTag(writer, 2, value.user)
          if (value.me != null) UserLevel.ADAPTER.encodeWithTag(writer, 1, value.me)
        }

        public override fun decode(reader: ProtoReader): Response {
          var me: UserLevel? = null
          var user: UserLevel? = null
          val levels = mutableListOf<LevelInfo>()
          var next_unlock: NextUnlock? = null
          // Loops over every tag until the message ends and returns the bytes that
          // readUnknownField kept. A repeated tag 1, 2 or 4 overwrites the earlier value, while
          // each tag 3 appends one element.
          val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              1 -> me = UserLevel.ADAPTER.decode(reader)
              2 -> user = UserLevel.ADAPTER.decode(reader)
              3 -> levels.add(LevelInfo.ADAPTER.decode(reader))
              4 -> next_unlock = NextUnlock.ADAPTER.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return Response(
            me = me,
            user = user,
            levels = levels,
            next_unlock = next_unlock,
            unknownFields = unknownFields
          )
        }

        // Nested messages are redacted by their own adapters, and the unknown bytes are dropped.
        public override fun redact(`value`: Response): Response = Response(
          me = value.me?.let(UserLevel.ADAPTER::redact),
          user = value.user?.let(UserLevel.ADAPTER::redact),
          levels = value.levels.redactElements(LevelInfo.ADAPTER),
          next_unlock = value.next_unlock?.let(NextUnlock.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
        )
      }

      private const val serialVersionUID: Long = 0L
    }
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GetUserLevel> = object : ProtoAdapter<GetUserLevel>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetUserLevel::class, 
      "type.googleapis.com/clientapi.levels.v1.GetUserLevel", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/levels/v1/levels.proto"
    ) {
      // Only unknown bytes count because no fields are declared, so an instance decoded from empty
      // input has size 0.
      public override fun encodedSize(`value`: GetUserLevel): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: GetUserLevel) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: GetUserLevel) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): GetUserLevel {
        // Every tag is unknown to this message, so readUnknownField keeps each one and encode
        // writes it back out.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return GetUserLevel(
          unknownFields = unknownFields
        )
      }

      // Redaction leaves an empty message, since the unknown bytes it drops are the only content.
      public override fun redact(`value`: GetUserLevel): GetUserLevel = GetUserLevel(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
