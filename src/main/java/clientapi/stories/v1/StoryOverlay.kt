/*
 * Holds one positioned story overlay as an immutable proto3 message built on Wire, with nested
 * Vec2 and Size messages for its position and dimensions. Each class keeps its fields plus the
 * unknown-field bytes it was decoded with, and its companion ADAPTER sizes, encodes, decodes and
 * redacts it. StoryOverlay's adapter hands fields 3 and 4 to Vec2.ADAPTER and Size.ADAPTER, so
 * those adapters produce and read the nested bytes. encodedSize and both encode methods skip the
 * same default-valued fields, so a size computed first matches the bytes written.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.immutableCopyOfStruct
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Overlay item of a story.
 *
 * `type` tags the kind of overlay, `payload` carries its free-form data.
 * `pos`, `size`, `scale`, `rotation` and `z` place it in the frame.
 */
public class StoryOverlay(
  type: String,
  payload: Map<String, Any?>?,
  pos: Vec2?,
  size: Size?,
  scale: Double,
  rotation: Double,
  z: Int,
  unknownFields: ByteString,
) : Message<StoryOverlay, Nothing>(ADAPTER, unknownFields) {
  /**
   * Field 1 on the wire; an empty string is the proto3 default and is not written when encoding.
   */
  public val type: String

  /**
   * Field 2, encoded with STRUCT_MAP; null means absent and is not written, while an empty map is
   * still written as a present field.
   */
  public val payload: Map<String, Any?>?

  public val pos: Vec2?

  public val size: Size?

  public val scale: Double

  /**
   * Like scale, rotation and z have no absent state: a 0 value is not written, and a missing field
   * decodes to 0, so the two cannot be told apart after a round trip.
   */
  public val rotation: Double

  public val z: Int

  /**
   * Only payload goes through immutableCopyOfStruct, under the field name "payload"; every other
   * argument is assigned as given.
   */
  init {
    this.type = type
    this.payload = immutableCopyOfStruct("payload", payload)
    this.pos = pos
    this.size = size
    this.scale = scale
    this.rotation = rotation
    this.z = z
  }

  /**
   * These messages have no builder; instances are made with the constructor, and calling
   * newBuilder throws AssertionError.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError()

  /**
   * Unknown fields are compared first, so two overlays with equal declared fields but different
   * preserved unknown bytes are not equal. The doubles are compared with ==, which follows IEEE
   * 754 here, so 0.0 equals -0.0 even though the adapter encodes one and skips the other.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StoryOverlay) return false
    if (unknownFields != other.unknownFields) return false
    if (type != other.type) return false
    if (payload != other.payload) return false
    if (pos != other.pos) return false
    if (size != other.size) return false
    if (scale != other.scale) return false
    if (rotation != other.rotation) return false
    if (z != other.z) return false
    return true
  }

  /**
   * Caches the result in the hashCode field inherited from Message, so the fields are hashed once
   * per instance unless the combined value is exactly 0, in which case it is recomputed on each
   * call. Each step multiplies by 37 and adds the next field's hash, with a null payload, pos or
   * size counting as 0.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + type.hashCode()
      result = result * 37 + (payload?.hashCode() ?: 0)
      result = result * 37 + (pos?.hashCode() ?: 0)
      result = result * 37 + (size?.hashCode() ?: 0)
      result = result * 37 + scale.hashCode()
      result = result * 37 + rotation.hashCode()
      result = result * 37 + z.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Null payload, pos and size are left out, while scale, rotation and z are always printed, even
   * at 0; only type is passed through sanitize.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """type=${sanitize(type)}"""
    if (payload != null) result += """payload=$payload"""
    if (pos != null) result += """pos=$pos"""
    if (size != null) result += """size=$size"""
    result += """scale=$scale"""
    result += """rotation=$rotation"""
    result += """z=$z"""
    return result.joinToString(prefix = "StoryOverlay{", separator = ", ", postfix = "}")
  }

  /**
   * Width and height held as a nested message; both default to 0.0 and neither is nullable.
   */
  @Suppress("ConvertToStringTemplate")
  public class Size(
    w: Double,
    h: Double,
    unknownFields: ByteString,
  ) : Message<Size, Nothing>(ADAPTER, unknownFields) {
    public val w: Double

    public val h: Double

    init {
      this.w = w
      this.h = h
    }

    public override fun newBuilder(): Nothing = throw
        AssertionError()

    public override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is Size) return false
      if (unknownFields != other.unknownFields) return false
      if (w != other.w) return false
      if (h != other.h) return false
      return true
    }

    public override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + w.hashCode()
        result = result * 37 + h.hashCode()
        hashCode = result
      }
      return result
    }

    public override fun toString(): String {
      val result = mutableListOf<String>()
      result += """w=$w"""
      result += """h=$h"""
      return result.joinToString(prefix = "Size{", separator = ", ", postfix = "}")
    }

    public companion object {
      /**
       * Size's serializer, registered under its type URL with proto3 syntax; LENGTH_DELIMITED
       * because it is embedded as a length-prefixed field.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<Size> = object : ProtoAdapter<Size>(
        FieldEncoding.LENGTH_DELIMITED, 
        Size::class, 
        "type.googleapis.com/clientapi.stories.v1.StoryOverlay.Size", 
        PROTO_3, 
        null, 
        "clientapi/stories/v1/stories.proto"
      ) {
        // Adds 9 bytes (one tag byte plus eight fixed bytes) for each non-default double to the
        // unknown-field length. Double.equals treats -0.0 as different from 0.0, so w = -0.0 is
        // counted and written while w = 0.0 is skipped; Size(2.0, 0.0) with no unknown bytes gives
        // 9.
        public override fun encodedSize(`value`: Size): Int {
          var size = value.unknownFields.size
          if (!value.w.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.w)
          if (!value.h.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.h)
          return size
        }

        public override fun encode(writer: ProtoWriter, `value`: Size): Unit {
          if (!value.w.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.w)
          if (!value.h.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.h)
          writer.writeBytes(value.unknownFields)
        }

        // The reverse writer fills from the end, so writing unknown fields first, then h, then w
        // yields the same byte order as the forward encode: w, h, unknown fields.
        public override fun encode(writer: ReverseProtoWriter, `value`: Size): Unit {
          writer.writeBytes(value.unknownFields)
          if (!value.h.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.h)
          if (!value.w.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.w)
        }

        // Absent fields stay 0.0 and a repeated tag overwrites the earlier value, so the last one
        // wins. Other tags are kept through readUnknownField and returned by forEachTag as the
        // unknown-field bytes.
        public override fun decode(reader: ProtoReader): Size {
          var w: Double = 0.0
          var h: Double = 0.0
          val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              1 -> w = ProtoAdapter.DOUBLE.decode(reader)
              2 -> h = ProtoAdapter.DOUBLE.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return Size(
            w = w,
            h = h,
            unknownFields = unknownFields
          )
        }

        // Keeps both dimensions and drops only the unknown-field bytes.
        public override fun redact(`value`: Size): Size = Size(
            w = value.w,
            h = value.h,
            unknownFields = ByteString.EMPTY
        )
      }

      private const val serialVersionUID: Long = 0L
    }
  }

  /**
   * X and y position held as a nested message; its adapter follows the same rules as Size's, with
   * x at tag 1 and y at tag 2.
   */
  @Suppress("ConvertToStringTemplate")
  public class Vec2(
    x: Double,
    y: Double,
    unknownFields: ByteString,
  ) : Message<Vec2, Nothing>(ADAPTER, unknownFields) {
    public val x: Double

    public val y: Double

    init {
      this.x = x
      this.y = y
    }

    public override fun newBuilder(): Nothing = throw
        AssertionError()

    public override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is Vec2) return false
      if (unknownFields != other.unknownFields) return false
      if (x != other.x) return false
      if (y != other.y) return false
      return true
    }

    public override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + x.hashCode()
        result = result * 37 + y.hashCode()
        hashCode = result
      }
      return result
    }

    public override fun toString(): String {
      val result = mutableListOf<String>()
      result += """x=$x"""
      result += """y=$y"""
      return result.joinToString(prefix = "Vec2{", separator = ", ", postfix = "}")
    }

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<Vec2> = object : ProtoAdapter<Vec2>(
        FieldEncoding.LENGTH_DELIMITED, 
        Vec2::class, 
        "type.googleapis.com/clientapi.stories.v1.StoryOverlay.Vec2", 
        PROTO_3, 
        null, 
        "clientapi/stories/v1/stories.proto"
      ) {
        // Vec2(0.0, 0.0) with no unknown bytes sizes to 0, yet as field 3 of an overlay it still
        // costs 2 bytes (tag plus a zero length), so a present zero position stays distinct from a
        // null one.
        public override fun encodedSize(`value`: Vec2): Int {
          var size = value.unknownFields.size
          if (!value.x.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.x)
          if (!value.y.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.y)
          return size
        }

        public override fun encode(writer: ProtoWriter, `value`: Vec2): Unit {
          if (!value.x.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.x)
          if (!value.y.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.y)
          writer.writeBytes(value.unknownFields)
        }

        public override fun encode(writer: ReverseProtoWriter, `value`: Vec2): Unit {
          writer.writeBytes(value.unknownFields)
          if (!value.y.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.y)
          if (!value.x.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.x)
        }

        // Absent coordinates decode to 0.0 and unknown tags are preserved, as in Size.
        public override fun decode(reader: ProtoReader): Vec2 {
          var x: Double = 0.0
          var y: Double = 0.0
          val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              1 -> x = ProtoAdapter.DOUBLE.decode(reader)
              2 -> y = ProtoAdapter.DOUBLE.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return Vec2(
            x = x,
            y = y,
            unknownFields = unknownFields
          )
        }

        public override fun redact(`value`: Vec2): Vec2 = Vec2(
            x = value.x,
            y = value.y,
            unknownFields = ByteString.EMPTY
        )
      }

      private const val serialVersionUID: Long = 0L
    }
  }

  public companion object {
    /**
     * Top-level serializer; fields 3 and 4 delegate to the nested adapters, which size and write
     * their own bodies inside the length prefix.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<StoryOverlay> = object : ProtoAdapter<StoryOverlay>(
      FieldEncoding.LENGTH_DELIMITED, 
      StoryOverlay::class, 
      "type.googleapis.com/clientapi.stories.v1.StoryOverlay", 
      PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // Each field counts only when it differs from its proto3 default, using the same tests as
      // encode. A negative INT32 is written as a 10-byte varint, so z = -1 adds 11 bytes with its
      // tag while z = 1 adds 2.
      public override fun encodedSize(`value`: StoryOverlay): Int {
        var size = value.unknownFields.size
        if (value.type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.type)
        if (value.payload != null) size +=
            ProtoAdapter.STRUCT_MAP.encodedSizeWithTag(2, value.payload)
        if (value.pos != null) size += Vec2.ADAPTER.encodedSizeWithTag(3, value.pos)
        if (value.size != null) size += Size.ADAPTER.encodedSizeWithTag(4, value.size)
        if (!value.scale.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.scale)
        if (!value.rotation.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(6, value.rotation)
        if (value.z != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.z)
        return size
      }

      // Writes fields in ascending tag order and appends unknown fields last, matching what
      // encodedSize counted.
      public override fun encode(writer: ProtoWriter, `value`: StoryOverlay): Unit {
        if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type)
        if (value.payload != null) ProtoAdapter.STRUCT_MAP.encodeWithTag(writer, 2, value.payload)
        if (value.pos != null) Vec2.ADAPTER.encodeWithTag(writer, 3, value.pos)
        if (value.size != null) Size.ADAPTER.encodeWithTag(writer, 4, value.size)
        if (!value.scale.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.scale)
        if (!value.rotation.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.rotation)
        if (value.z != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.z)
        writer.writeBytes(value.unknownFields)
      }

      // Same fields and tests as the forward encode, written in reverse because the writer fills
      // from the end, so the final bytes come out in the same order.
      public override fun encode(writer: ReverseProtoWriter, `value`: StoryOverlay): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.z != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.z)
        if (!value.rotation.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.rotation)
        if (!value.scale.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.scale)
        if (value.size != null) Size.ADAPTER.encodeWithTag(writer, 4, value.size)
        if (value.pos != null) Vec2.ADAPTER.encodeWithTag(writer, 3, value.pos)
        if (value.payload != null) ProtoAdapter.STRUCT_MAP.encodeWithTag(writer, 2, value.payload)
        if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type)
      }

      // Starts from proto3 defaults: an absent type decodes to "", absent payload, pos and size to
      // null, and absent numbers to 0. A field seen more than once keeps the last value; for pos
      // and size this replaces rather than merges an earlier nested message.
      public override fun decode(reader: ProtoReader): StoryOverlay {
        var type: String = ""
        var payload: Map<String, Any?>? = null
        var pos: Vec2? = null
        var size: Size? = null
        var scale: Double = 0.0
        var rotation: Double = 0.0
        var z: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> type = ProtoAdapter.STRING.decode(reader)
            2 -> payload = ProtoAdapter.STRUCT_MAP.decode(reader)
            3 -> pos = Vec2.ADAPTER.decode(reader)
            4 -> size = Size.ADAPTER.decode(reader)
            5 -> scale = ProtoAdapter.DOUBLE.decode(reader)
            6 -> rotation = ProtoAdapter.DOUBLE.decode(reader)
            7 -> z = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StoryOverlay(
          type = type,
          payload = payload,
          pos = pos,
          size = size,
          scale = scale,
          rotation = rotation,
          z = z,
          unknownFields = unknownFields
        )
      }

      // Clears unknown fields at every level: pos and size go through their own redact, payload
      // through STRUCT_MAP.redact, and null nested values stay null through the safe call.
      public override fun redact(`value`: StoryOverlay): StoryOverlay = StoryOverlay(
          type = value.type,
          payload = ProtoAdapter.STRUCT_MAP.redact(value.payload),
          pos = value.pos?.let(Vec2.ADAPTER::redact),
          size = value.size?.let(Size.ADAPTER::redact),
          scale = value.scale,
          rotation = value.rotation,
          z = value.z,
          unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serial version used when the message is serialized with Java serialization.
     */
    private const val serialVersionUID: Long = 0L
  }
}
