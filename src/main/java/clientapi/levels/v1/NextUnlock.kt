/*
 * Pairs a level number with a list of Capability messages as an immutable proto3 message, and
 * converts it to and from protobuf bytes through the companion ADAPTER. On the wire, each list
 * element is written as its own tag 2 record, and decode appends one Capability per record in
 * input order. Unknown tags survive a decode and re-encode as unknownFields.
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

/**
 * A level together with the capabilities that activate at it.
 */
public class NextUnlock(
  public val level: Int,
  capabilities: List<Capability>,
  unknownFields: ByteString,
) : Message<NextUnlock, Nothing>(ADAPTER, unknownFields) {
  /**
   * The exposed list is what immutableCopyOf returns for the argument; decode always passes in its
   * own fresh mutable list.
   */
  public val capabilities: List<Capability> = immutableCopyOf("capabilities", capabilities)

  @Deprecated(
    message = "Builders are not available",
    level = DeprecationLevel.HIDDEN,
  )
  public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * List equality is element-wise and order-sensitive, and differing unknown bytes also make two
   * instances unequal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NextUnlock) return false
    if (unknownFields != other.unknownFields) return false
    if (level != other.level) return false
    if (capabilities != other.capabilities) return false
    return true
  }

  @Suppress("UNCHECKED_CAST")
  public override fun hashCode(): Int {
    // Cached in the inherited hashCode field, with 0 meaning not yet computed.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + level.hashCode()
      result = result * 37 + capabilities.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += "level=$level"
    // level is printed even when 0, while an empty capabilities list is left out.
    if (capabilities.isNotEmpty()) result += "capabilities=$capabilities"
    return result.joinToString(prefix = "NextUnlock{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NextUnlock> = object : ProtoAdapter<NextUnlock>(
      FieldEncoding.LENGTH_DELIMITED, 
      NextUnlock::class, 
      "type.googleapis.com/clientapi.levels.v1.NextUnlock",
      Syntax.PROTO_3, 
      null, 
      "clientapi/levels/v1/levels.proto"
    ) {
      // An empty list adds 0 bytes. Otherwise each Capability costs a tag byte, a length varint
      // and its own encoded size, since repeated message fields are not packed.
      public override fun encodedSize(`value`: NextUnlock): Int {
        var size = value.unknownFields.size
        if (value.level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.level)
        size += Capability.ADAPTER.asRepeated().encodedSizeWithTag(2, value.capabilities)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NextUnlock) {
        if (value.level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.level)
        // Writes one tag 2 record per element, or nothing for an empty list.
        Capability.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.capabilities)
        writer.writeBytes(value.unknownFields)
      }

      // Fills from the end, so unknown fields go first and level last to give the forward layout.
      public override fun encode(writer: ReverseProtoWriter, `value`: NextUnlock) {
        writer.writeBytes(value.unknownFields)
        Capability.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.capabilities)
        if (value.level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.level)
      }

      public override fun decode(reader: ProtoReader): NextUnlock {
        var level: Int = 0
        val capabilities = mutableListOf<Capability>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> level = ProtoAdapter.UINT32.decode(reader)
            // Each tag 2 record appends one Capability, so records interleaved with tag 1 still
            // keep their input order. A repeated tag 1 keeps the last value.
            2 -> capabilities.add(Capability.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return NextUnlock(
          level = level,
          capabilities = capabilities,
          unknownFields = unknownFields
        )
      }

      // Keeps level, redacts each Capability through its own adapter, and drops unknown fields.
      public override fun redact(`value`: NextUnlock): NextUnlock = NextUnlock(
        level = value.level,
        capabilities = value.capabilities.redactElements(Capability.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
