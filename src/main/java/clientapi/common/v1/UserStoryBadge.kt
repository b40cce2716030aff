/*
 * Holds a user's story-badge state (two flags, a ring type and two int64 millisecond values) as an
 * immutable proto3 message and converts it to and from protobuf bytes through the companion
 * ADAPTER. Decoding goes through ADAPTER.decode, which fills locals with defaults, overwrites them
 * from each tag read, and stores unrecognised tags as unknownFields. Encoding writes only fields
 * that differ from their default, then writes the retained unknown bytes, so decoded data
 * round-trips. The message has no builder, so new values come from the constructor or from decode.
 */
package clientapi.common.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import okio.ByteString

/**
 * Every field uses identity omission: false, 0L and USER_STORY_RING_TYPE_UNSPECIFIED are never
 * written and are also what decode returns for an absent tag. A badge sent with explicit defaults
 * therefore reads back the same as one that never set them.
 */
class UserStoryBadge(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY
  )
  val has_stories: Boolean,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY
  )
  val has_unseen: Boolean,
  @field:WireField(
    tag = 3,
    adapter = "clientapi.common.v1.UserStoryRingType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  val ring_type: UserStoryRingType,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#INT64",
    label = WireField.Label.OMIT_IDENTITY
  )
  val expires_at_unix_ms: Long,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INT64",
    label = WireField.Label.OMIT_IDENTITY
  )
  val latest_published_at_unix_ms: Long,
  unknownFields: ByteString
) : Message<UserStoryBadge, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  /**
   * Retained unknown bytes take part in equality, so two badges with identical field values but
   * different unknownFields are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UserStoryBadge) return false
    if (unknownFields != other.unknownFields) return false
    if (has_stories != other.has_stories) return false
    if (has_unseen != other.has_unseen) return false
    if (ring_type != other.ring_type) return false
    if (expires_at_unix_ms != other.expires_at_unix_ms) return false
    if (latest_published_at_unix_ms != other.latest_published_at_unix_ms) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the hash, and 0 means not yet computed; a hash that works out to
    // exactly 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + has_stories.hashCode()
      result = result * 37 + has_unseen.hashCode()
      result = result * 37 + ring_type.hashCode()
      result = result * 37 + expires_at_unix_ms.hashCode()
      result = result * 37 + latest_published_at_unix_ms.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """has_stories=$has_stories"""
    result += """has_unseen=$has_unseen"""
    result += """ring_type=$ring_type"""
    result += """expires_at_unix_ms=$expires_at_unix_ms"""
    result += """latest_published_at_unix_ms=$latest_published_at_unix_ms"""
    return result.joinToString(prefix = "UserStoryBadge{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UserStoryBadge> = object : ProtoAdapter<UserStoryBadge>(
      FieldEncoding.LENGTH_DELIMITED, 
      UserStoryBadge::class, 
      "type.googleapis.com/clientapi.common.v1.UserStoryBadge", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/common/v1/user.proto"
    ) {
      // The omission tests here must stay identical to both encode methods, or the length prefix a
      // parent writes will not match the bytes. For example, has_stories = true with everything
      // else default and no unknown bytes gives 2: one key byte (8) plus one value byte.
      override fun encodedSize(value: UserStoryBadge): Int {
        var size = value.unknownFields.size
        if (value.has_stories != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.has_stories)
        if (value.has_unseen != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.has_unseen)
        if (value.ring_type != UserStoryRingType.USER_STORY_RING_TYPE_UNSPECIFIED) size += UserStoryRingType.ADAPTER.encodedSizeWithTag(3, value.ring_type)
        if (value.expires_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.expires_at_unix_ms)
        if (value.latest_published_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(5, value.latest_published_at_unix_ms)
        return size
      }

      override fun encode(writer: ProtoWriter, value: UserStoryBadge) {
        if (value.has_stories != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.has_stories)
        if (value.has_unseen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.has_unseen)
        if (value.ring_type != UserStoryRingType.USER_STORY_RING_TYPE_UNSPECIFIED) UserStoryRingType.ADAPTER.encodeWithTag(writer, 3, value.ring_type)
        if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.expires_at_unix_ms)
        if (value.latest_published_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 5, value.latest_published_at_unix_ms)
        // Unknown bytes go after the known fields, so tags this class does not recognise are
        // passed on unchanged.
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the steps run in reverse: unknown
      // bytes first, then tags 5 down to 1. The result has the same byte order as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, value: UserStoryBadge) {
        writer.writeBytes(value.unknownFields)
        if (value.latest_published_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 5, value.latest_published_at_unix_ms)
        if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.expires_at_unix_ms)
        if (value.ring_type != UserStoryRingType.USER_STORY_RING_TYPE_UNSPECIFIED) UserStoryRingType.ADAPTER.encodeWithTag(writer, 3, value.ring_type)
        if (value.has_unseen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.has_unseen)
        if (value.has_stories != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.has_stories)
      }

      override fun decode(reader: ProtoReader): UserStoryBadge {
        var has_stories: Boolean = false
        var has_unseen: Boolean = false
        var ring_type: UserStoryRingType = UserStoryRingType.USER_STORY_RING_TYPE_UNSPECIFIED
        var expires_at_unix_ms: Long = 0L
        var latest_published_at_unix_ms: Long = 0L
        // forEachTag calls the lambda once per field read and returns the collected unknown bytes.
        // A scalar tag that appears twice keeps its last value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> has_stories = ProtoAdapter.BOOL.decode(reader)
            2 -> has_unseen = ProtoAdapter.BOOL.decode(reader)
            3 -> try {
              ring_type = UserStoryRingType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number that UserStoryRingType does not know is kept as an unknown varint
              // under tag 3. ring_type stays UNSPECIFIED, but re-encoding still carries the
              // original number.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> expires_at_unix_ms = ProtoAdapter.INT64.decode(reader)
            5 -> latest_published_at_unix_ms = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UserStoryBadge(
          has_stories = has_stories,
          has_unseen = has_unseen,
          ring_type = ring_type,
          expires_at_unix_ms = expires_at_unix_ms,
          latest_published_at_unix_ms = latest_published_at_unix_ms,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so all five values are copied as they are; only the unknown
      // bytes are dropped.
      override fun redact(value: UserStoryBadge): UserStoryBadge = UserStoryBadge(
        has_stories = value.has_stories,
        has_unseen = value.has_unseen,
        ring_type = value.ring_type,
        expires_at_unix_ms = value.expires_at_unix_ms,
        latest_published_at_unix_ms = value.latest_published_at_unix_ms,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
