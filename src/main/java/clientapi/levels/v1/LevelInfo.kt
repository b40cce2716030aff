/*
 * Holds a level number, min_xp, name, icon_url and an optional Gradient color as an immutable
 * proto3 message, and converts it to and from protobuf bytes through the companion ADAPTER.
 * Encoding first asks encodedSize for the byte count, then runs the forward or reverse encode.
 * Decoding rebuilds an instance from tags 1 to 5 and keeps any other tags as unknownFields.
 * Instances come only from the constructor.
 */
package clientapi.levels.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/** One level on the curve. */
public class LevelInfo(
  public val level: Int,
  public val min_xp: Int,
  public val name: String,
  public val icon_url: String,
  public val color: Gradient?,
  unknownFields: ByteString,
) : Message<LevelInfo, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Builders are not available",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so any changed copy must be built through the constructor.
   */
  public override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * Unknown fields count toward equality, so two decoded instances with the same five values but
   * different unrecognized bytes are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LevelInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (level != other.level) return false
    if (min_xp != other.min_xp) return false
    if (name != other.name) return false
    if (icon_url != other.icon_url) return false
    if (color != other.color) return false
    return true
  }

  @Suppress("UNCHECKED_CAST")
  public override fun hashCode(): Int {
    // The inherited hashCode field holds 0 until the first call, so a hash that itself works out
    // to 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + level.hashCode()
      result = result * 37 + min_xp.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + icon_url.hashCode()
      result = result * 37 + (color?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += "level=$level"
    result += "min_xp=$min_xp"
    result += "name=${sanitize(name)}"
    result += "icon_url=${sanitize(icon_url)}"
    if (color != null) result += "color=$color"
    return result.joinToString(prefix = "LevelInfo{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<LevelInfo> = object : ProtoAdapter<LevelInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      LevelInfo::class, 
      "type.googleapis.com/clientapi.levels.v1.LevelInfo",
      Syntax.PROTO_3, 
      null, 
      "clientapi/levels/v1/levels.proto"
    ) {
      // Must match exactly the bytes both encode methods write. Fields at their proto3 default (0,
      // empty string, null) are skipped, so an all-default value with no unknown fields has size
      // 0.
      public override fun encodedSize(`value`: LevelInfo): Int {
        var size = value.unknownFields.size
        // Example: level 5 at tag 1 costs one tag byte plus one varint byte, so 2 bytes, while
        // min_xp 300 needs a two-byte varint and costs 3 bytes at tag 2.
        if (value.level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.level)
        if (value.min_xp != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.min_xp)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.name)
        if (value.icon_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.icon_url)
        if (value.color != null) size += Gradient.ADAPTER.encodedSizeWithTag(5, value.color)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: LevelInfo) {
        // Tags go out in ascending order with defaults omitted, and unknown fields come last, so
        // re-encoding a decoded message keeps bytes it did not recognize.
        if (value.level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.level)
        if (value.min_xp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.min_xp)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.icon_url)
        if (value.color != null) Gradient.ADAPTER.encodeWithTag(writer, 5, value.color)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run backwards: unknown
      // fields first and tag 1 last give the same layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: LevelInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.color != null) Gradient.ADAPTER.encodeWithTag(writer, 5, value.color)
        if (value.icon_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.icon_url)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.min_xp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.min_xp)
        if (value.level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.level)
      }

      public override fun decode(reader: ProtoReader): LevelInfo {
        var level: Int = 0
        var min_xp: Int = 0
        var name: String = ""
        var icon_url: String = ""
        var color: Gradient? = null
        // forEachTag returns the bytes that readUnknownField collects for unrecognized tags. A tag
        // missing from the input leaves its default. A repeated known tag overwrites the earlier
        // value, so for tag 5 the whole Gradient is replaced, not merged.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> level = ProtoAdapter.UINT32.decode(reader)
            2 -> min_xp = ProtoAdapter.UINT32.decode(reader)
            3 -> name = ProtoAdapter.STRING.decode(reader)
            4 -> icon_url = ProtoAdapter.STRING.decode(reader)
            5 -> color = Gradient.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LevelInfo(
          level = level,
          min_xp = min_xp,
          name = name,
          icon_url = icon_url,
          color = color,
          unknownFields = unknownFields
        )
      }

      // Keeps the scalars and strings unchanged, passes color through Gradient's own redact, and
      // drops the unknown fields.
      public override fun redact(`value`: LevelInfo): LevelInfo = LevelInfo(
        level = value.level,
        min_xp = value.min_xp,
        name = value.name,
        icon_url = value.icon_url,
        color = value.color?.let(Gradient.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
