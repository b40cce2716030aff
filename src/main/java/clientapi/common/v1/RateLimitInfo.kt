/*
 * Holds a rate limit's scope, its limit and an optional reset time as an immutable proto3 message,
 * and converts it to and from the protobuf wire format through the companion ADAPTER. An empty
 * scope, a zero limit and a null reset_at count as absent: the size and encode paths skip them,
 * and decode restores them as these defaults. reset_at is the only nullable field and travels as a
 * timestamp through ProtoAdapter.INSTANT, so a missing time stays distinct from any real one. Tags
 * the adapter does not know are kept in unknownFields and written again after the known fields.
 */
package clientapi.common.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import java.time.Instant
import okio.ByteString

/**
 * RateLimitInfo describes a rate limit: its scope, its value and when it resets.
 */
public class RateLimitInfo(
  public val scope: String = "",
  public val limit: Long = 0L,
  /** When the rate-limit window resets. */
  public val reset_at: Instant? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RateLimitInfo, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      UnsupportedOperationException("Builders are deprecated and only available in wire-schema-builder. Add the dependency to your project and call `build()` on this instance instead.")

  /**
   * Equality needs matching unknown bytes as well as equal scope, limit and reset_at, so equal
   * values decoded from payloads with different extra fields compare unequal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RateLimitInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (scope != other.scope) return false
    if (limit != other.limit) return false
    if (reset_at != other.reset_at) return false
    return true
  }

  public override fun hashCode(): Int {
    // Zero in the inherited cache means not yet computed; a null reset_at adds 0, and limit goes
    // through Long.hashCode, which folds its high and low 32 bits together.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + scope.hashCode()
      result = result * 37 + limit.hashCode()
      result = result * 37 + (reset_at?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * scope and limit are always listed, even at their defaults, while reset_at appears only when
   * set; RateLimitInfo(scope = "api", limit = 5) prints RateLimitInfo{scope=api, limit=5}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """scope=${sanitize(scope)}"""
    result += """limit=$limit"""
    if (reset_at != null) result += """reset_at=$reset_at"""
    return result.joinToString(prefix = "RateLimitInfo{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RateLimitInfo> = object : ProtoAdapter<RateLimitInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      RateLimitInfo::class, 
      "type.googleapis.com/clientapi.common.v1.RateLimitInfo", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/common/v1/error.proto"
    ) {
      // INT64 is a plain varint, so a negative limit takes ten bytes: limit = 100 costs 1 tag byte
      // + 1 varint byte = 2, while limit = -1 costs 1 + 10 = 11; this sum must agree with what
      // encode writes.
      public override fun encodedSize(`value`: RateLimitInfo): Int {
        var size = value.unknownFields.size
        if (value.scope != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.scope)
        if (value.limit != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.limit)
        if (value.reset_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(3,
            value.reset_at)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: RateLimitInfo) {
        if (value.scope != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.scope)
        if (value.limit != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.limit)
        if (value.reset_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.reset_at)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds the message from the end, so unknownFields and then tags 3, 2, 1
      // are written to give the same final byte order as the forward encoder.
      public override fun encode(writer: ReverseProtoWriter, `value`: RateLimitInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.reset_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.reset_at)
        if (value.limit != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.limit)
        if (value.scope != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.scope)
      }

      public override fun decode(reader: ProtoReader): RateLimitInfo {
        var scope: String = ""
        var limit: Long = 0L
        var reset_at: Instant? = null
        // Fields missing from the input keep these defaults, so bytes holding only tag 2 decode to
        // an empty scope and a null reset_at; a repeated tag keeps its last value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> scope = ProtoAdapter.STRING.decode(reader)
            2 -> limit = ProtoAdapter.INT64.decode(reader)
            3 -> reset_at = ProtoAdapter.INSTANT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RateLimitInfo(
          scope = scope,
          limit = limit,
          reset_at = reset_at,
          unknownFields = unknownFields
        )
      }

      public override fun redact(`value`: RateLimitInfo): RateLimitInfo =
          throw UnsupportedOperationException()
    }

    /**
     * Pins the Java serialization version of the class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
