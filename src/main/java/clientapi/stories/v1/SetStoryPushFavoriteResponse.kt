/*
 * Holds an immutable reply with one flag, changed, and reads and writes it as protobuf through
 * ADAPTER. As a proto3 bool, changed defaults to false: false is never written, and decode starts
 * from false. An empty message and one whose changed is false therefore read back equal, as long
 * as their unknown fields match.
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

public class SetStoryPushFavoriteResponse(
  public val changed: Boolean,
  unknownFields: ByteString,
) : Message<SetStoryPushFavoriteResponse, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw
      AssertionError("type SetStoryPushFavoriteResponse has no mutable state")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetStoryPushFavoriteResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (changed != other.changed) return false
    return true
  }

  /**
   * Cached after the first call in the inherited hashCode field; 0 there means not yet computed.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + changed.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unlike the size and encoding paths, the text always shows changed, even when it is false.
    result += """changed=$changed"""
    return result.joinToString(prefix = "SetStoryPushFavoriteResponse{", separator = ", ", postfix =
        "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetStoryPushFavoriteResponse> = object :
        ProtoAdapter<SetStoryPushFavoriteResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetStoryPushFavoriteResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.SetStoryPushFavoriteResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: SetStoryPushFavoriteResponse): Int {
        var size = value.unknownFields.size
        // When changed is true, tag 1 costs 2 bytes: one key byte and one varint byte for the
        // value 1.
        if (value.changed != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.changed)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetStoryPushFavoriteResponse) {
        if (value.changed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.changed)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes are written first because the reverse writer prepends, which leaves them
      // after the flag in the result.
      override fun encode(writer: ReverseProtoWriter, value: SetStoryPushFavoriteResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.changed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.changed)
      }

      override fun decode(reader: ProtoReader): SetStoryPushFavoriteResponse {
        var changed: Boolean = false
        // A repeated tag 1 leaves the last value read.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> changed = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetStoryPushFavoriteResponse(
          changed = changed,
          unknownFields = unknownFields
        )
      }

      // The flag is copied as is, and unknownFields are emptied.
      override fun redact(value: SetStoryPushFavoriteResponse): SetStoryPushFavoriteResponse =
          SetStoryPushFavoriteResponse(
        changed = value.changed,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
