/*
 * Holds a StoryPushControlMode and an enabled flag as a proto3 message, with a ProtoAdapter for
 * sizing, encoding, decoding and redaction. Both fields are skipped on the wire at their defaults
 * (UNSPECIFIED and false), so an all-default instance with no unknown fields encodes to zero
 * bytes. A mode number the enum does not recognize is kept in unknownFields rather than lost, and
 * it is written out again on encode.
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

public class ViewerStoryPushState(
  public val mode: StoryPushControlMode = StoryPushControlMode.STORY_PUSH_CONTROL_MODE_UNSPECIFIED,
  public val enabled: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ViewerStoryPushState, Nothing>(ADAPTER, unknownFields) {
  /**
   * No builder exists, so calling newBuilder always throws AssertionError and changed copies are
   * made through the constructor.
   */
  public override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ViewerStoryPushState) return false
    if (unknownFields != other.unknownFields) return false
    if (mode != other.mode) return false
    if (enabled != other.enabled) return false
    return true
  }

  public override fun hashCode(): Int {
    // Uses the hashCode field cached in Message. A computed value of 0 looks the same as not yet
    // cached, so it is recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mode.hashCode()
      result = result * 37 + enabled.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are always printed, defaults included; unknownFields is not.
    result += """mode=$mode"""
    result += """enabled=$enabled"""
    return result.joinToString(prefix = "ViewerStoryPushState{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ViewerStoryPushState> = object :
        ProtoAdapter<ViewerStoryPushState>(
      FieldEncoding.LENGTH_DELIMITED, 
      ViewerStoryPushState::class, 
      "type.googleapis.com/clientapi.stories.v1.ViewerStoryPushState", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      public override fun encodedSize(`value`: ViewerStoryPushState): Int {
        var size = value.unknownFields.size
        // Example: a mode whose number is below 128 costs 2 bytes (a key byte for tag 1 and a
        // one-byte varint), and enabled = true adds 2 more, so such a message with no unknown
        // fields sizes to 4.
        if (value.mode != StoryPushControlMode.STORY_PUSH_CONTROL_MODE_UNSPECIFIED) size +=
            StoryPushControlMode.ADAPTER.encodedSizeWithTag(1, value.mode)
        if (value.enabled != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.enabled)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: ViewerStoryPushState) {
        if (value.mode != StoryPushControlMode.STORY_PUSH_CONTROL_MODE_UNSPECIFIED)
            StoryPushControlMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
        if (value.enabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enabled)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: ViewerStoryPushState) {
        writer.writeBytes(value.unknownFields)
        // Reverse order: enabled, then mode, with unknownFields placed first so that it ends up
        // last in the bytes.
        if (value.enabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enabled)
        if (value.mode != StoryPushControlMode.STORY_PUSH_CONTROL_MODE_UNSPECIFIED)
            StoryPushControlMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
      }

      public override fun decode(reader: ProtoReader): ViewerStoryPushState {
        var mode: StoryPushControlMode = StoryPushControlMode.STORY_PUSH_CONTROL_MODE_UNSPECIFIED
        var enabled: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unrecognized mode number is stored as a VARINT unknown field and mode stays
            // UNSPECIFIED; re-encoding writes that number back from unknownFields.
            1 -> try {
              mode = StoryPushControlMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> enabled = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ViewerStoryPushState(
          mode = mode,
          enabled = enabled,
          unknownFields = unknownFields
        )
      }

      // Both fields are copied unchanged; redaction only clears unknownFields.
      public override fun redact(`value`: ViewerStoryPushState): ViewerStoryPushState = ViewerStoryPushState(
        mode = value.mode,
        enabled = value.enabled,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
