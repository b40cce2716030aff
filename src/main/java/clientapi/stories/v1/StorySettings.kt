/*
 * Holds two optional boolean story flags as an immutable Wire protobuf message, serialized by the
 * companion ADAPTER that the Message base class receives at construction. Decoding gathers
 * unrecognized tags as raw bytes, and equals, hashCode and re-encoding all carry those bytes
 * along. A null flag is left out of both the wire form and toString.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class StorySettings(
  val allow_replies: Boolean? = null,
  val allow_download: Boolean? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StorySettings, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder type (the second type argument is Nothing), so this always throws; create
   * instances with the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StorySettings) return false
    // Unknown bytes count toward equality, so two messages with identical flags but different
    // unrecognized fields are unequal.
    if (unknownFields != other.unknownFields) return false
    if (allow_replies != other.allow_replies) return false
    if (allow_download != other.allow_download) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero means the cached hash has not been computed yet; a hash that really is zero is simply
    // recomputed on each call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (allow_replies?.hashCode() ?: 0)
      result = result * 37 + (allow_download?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (allow_replies != null) result += """allow_replies=$allow_replies"""
    if (allow_download != null) result += """allow_download=$allow_download"""
    return result.joinToString(prefix = "StorySettings{", separator = ", ", postfix = "}")
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<StorySettings> = object : ProtoAdapter<StorySettings>(
      FieldEncoding.LENGTH_DELIMITED, 
      StorySettings::class, 
      "type.googleapis.com/clientapi.stories.v1.StorySettings", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: StorySettings): Int {
        var size = value.unknownFields.size
        // A null flag adds 0 bytes; a set flag costs one key byte plus one value byte, so both set
        // with no unknown fields gives 4. A false value is still counted, because there is no
        // default check here.
        size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.allow_replies)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.allow_download)
        return size
      }

      override fun encode(writer: ProtoWriter, value: StorySettings) {
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.allow_replies)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.allow_download)
        // Unknown bytes are appended after the known fields, whatever their position in the
        // original input.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its output from the end backward, so these steps run in the
      // opposite order to the forward encode to produce the same byte layout.
      override fun encode(writer: ReverseProtoWriter, value: StorySettings) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.allow_download)
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.allow_replies)
      }

      override fun decode(reader: ProtoReader): StorySettings {
        var allow_replies: Boolean? = null
        var allow_download: Boolean? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag repeats, the later value overwrites the earlier one.
            1 -> allow_replies = ProtoAdapter.BOOL.decode(reader)
            2 -> allow_download = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StorySettings(
          allow_replies = allow_replies,
          allow_download = allow_download,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so both flags are kept and only the unknown bytes are
      // dropped.
      override fun redact(value: StorySettings): StorySettings = StorySettings(
        allow_replies = value.allow_replies,
        allow_download = value.allow_download,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
