/*
 * Bundles five boolean flags and an optional TargetCampaignStatus into an immutable proto3
 * message, and converts it to and from the protobuf wire format through the companion ADAPTER.
 * encodedSize and both encode methods skip each boolean that is false, so an absent field decodes
 * back as false. Unrecognized tags, and unrecognized enum numbers for field 6, are kept in
 * unknownFields. Equality and hashing include unknownFields, and redact clears it.
 */
package clientapi.posts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Instances come from this constructor or from ADAPTER.decode; unknownFields carries the raw bytes
 * of tags this class does not model, so they survive a decode-then-encode round trip.
 */
class PostViewerState(
  val is_liked: Boolean,
  val is_collected: Boolean,
  val is_self: Boolean,
  val seen: Boolean,
  val is_reposted: Boolean,
  val target_status: TargetCampaignStatus?,
  unknownFields: ByteString,
) : Message<PostViewerState, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * unknownFields is compared first, so two messages with identical declared fields but different
   * preserved bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostViewerState) return false
    if (unknownFields != other.unknownFields) return false
    if (is_liked != other.is_liked) return false
    if (is_collected != other.is_collected) return false
    if (is_self != other.is_self) return false
    if (seen != other.seen) return false
    if (is_reposted != other.is_reposted) return false
    if (target_status != other.target_status) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means not yet computed; a value
   * that really comes out as 0 is simply recomputed on each call. Each step multiplies by 37 and
   * adds the next field, and a null target_status counts as 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + is_liked.hashCode()
      result = result * 37 + is_collected.hashCode()
      result = result * 37 + is_self.hashCode()
      result = result * 37 + seen.hashCode()
      result = result * 37 + is_reposted.hashCode()
      result = result * 37 + (target_status?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * The booleans are always printed, even when false, while target_status is left out when null; a
   * default instance prints PostViewerState{is_liked=false, is_collected=false, is_self=false,
   * seen=false, is_reposted=false}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """is_liked=$is_liked"""
    result += """is_collected=$is_collected"""
    result += """is_self=$is_self"""
    result += """seen=$seen"""
    result += """is_reposted=$is_reposted"""
    if (target_status != null) result += """target_status=$target_status"""
    return result.joinToString(prefix = "PostViewerState{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PostViewerState> = object : ProtoAdapter<PostViewerState>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostViewerState::class, 
      "type.googleapis.com/clientapi.posts.v1.PostViewerState", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      // The skip conditions must match encode exactly, or the computed size will not equal the
      // bytes written. Example: only is_liked true and no unknown fields gives 2, one key byte for
      // field 1 and one byte for the varint 1.
      override fun encodedSize(value: PostViewerState): Int {
        var size = value.unknownFields.size
        if (value.is_liked != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.is_liked)
        if (value.is_collected != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2,
            value.is_collected)
        if (value.is_self != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.is_self)
        if (value.seen != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.seen)
        if (value.is_reposted != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5,
            value.is_reposted)
        // Unlike the booleans, target_status gets no default check here; the nullable value goes
        // straight to its adapter, and both encode methods do the same, so size and output stay
        // consistent.
        size += TargetCampaignStatus.ADAPTER.encodedSizeWithTag(6, value.target_status)
        return size
      }

      // Fields are written in ascending tag order and the preserved unknown bytes are appended
      // last; a false boolean emits nothing, which decode turns back into false.
      override fun encode(writer: ProtoWriter, value: PostViewerState) {
        if (value.is_liked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.is_liked)
        if (value.is_collected != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.is_collected)
        if (value.is_self != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_self)
        if (value.seen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.seen)
        if (value.is_reposted != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5,
            value.is_reposted)
        TargetCampaignStatus.ADAPTER.encodeWithTag(writer, 6, value.target_status)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its output from the end backwards, so this method runs in mirror
      // order, unknown bytes first and tag 1 last, to produce the same byte layout as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, value: PostViewerState) {
        writer.writeBytes(value.unknownFields)
        TargetCampaignStatus.ADAPTER.encodeWithTag(writer, 6, value.target_status)
        if (value.is_reposted != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5,
            value.is_reposted)
        if (value.seen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.seen)
        if (value.is_self != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_self)
        if (value.is_collected != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.is_collected)
        if (value.is_liked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.is_liked)
      }

      // Every field starts at its proto3 default and is overwritten as its tag is read; if a tag
      // appears more than once, the last value wins.
      override fun decode(reader: ProtoReader): PostViewerState {
        var is_liked: Boolean = false
        var is_collected: Boolean = false
        var is_self: Boolean = false
        var seen: Boolean = false
        var is_reposted: Boolean = false
        var target_status: TargetCampaignStatus? = null
        // forEachTag returns the unknown fields gathered during the loop, both those read by
        // readUnknownField and those added by addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> is_liked = ProtoAdapter.BOOL.decode(reader)
            2 -> is_collected = ProtoAdapter.BOOL.decode(reader)
            3 -> is_self = ProtoAdapter.BOOL.decode(reader)
            4 -> seen = ProtoAdapter.BOOL.decode(reader)
            5 -> is_reposted = ProtoAdapter.BOOL.decode(reader)
            6 -> try {
              target_status = TargetCampaignStatus.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An enum number the adapter does not recognize is not dropped. It is stored as a
              // varint unknown field under tag 6 and target_status stays null, so re-encoding
              // writes the original number back.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return PostViewerState(
          is_liked = is_liked,
          is_collected = is_collected,
          is_self = is_self,
          seen = seen,
          is_reposted = is_reposted,
          target_status = target_status,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is cleared; all six declared fields are copied unchanged, so none of
      // them is treated as redacted.
      override fun redact(value: PostViewerState): PostViewerState = PostViewerState(
        is_liked = value.is_liked,
        is_collected = value.is_collected,
        is_self = value.is_self,
        seen = value.seen,
        is_reposted = value.is_reposted,
        target_status = value.target_status,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
