/*
 * Holds one tray entry as an immutable proto3 message: an optional author, a latest publish time,
 * an unseen flag, a ring type and an expiry time. Its ProtoAdapter sizes, encodes (forward and
 * reverse), decodes and redacts it. Fields at their default (null, 0, false, UNSPECIFIED) are left
 * off the wire, and decode starts from those same defaults, so a default field and an absent field
 * read back identically. Unrecognized tags and unknown ring-type numbers survive a decode in
 * unknownFields and are written back after the known fields.
 */
package clientapi.stories.v1

import clientapi.common.v1.User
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
 * Values are fixed at construction, and no builder is offered, so a changed copy means calling
 * this constructor again with every field. author is nullable and absent by default, while the
 * other fields start at their proto3 zero values.
 */
public class TrayEntryView(
  @field:WireField(
    tag = 1,
    adapter = "clientapi.common.v1.User#ADAPTER",
  )
  public val author: User? = null,
  public val latest_published_at_unix_ms: Long = 0L,
  public val has_unseen: Boolean = false,
  @field:WireField(
    tag = 5,
    adapter = "clientapi.stories.v1.StoryRingType#ADAPTER",
  )
  public val ring_type: StoryRingType = StoryRingType.STORY_RING_TYPE_UNSPECIFIED,
  public val expires_at_unix_ms: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<TrayEntryView, Nothing>(ADAPTER, unknownFields) {
  /**
   * Calling newBuilder always throws AssertionError.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TrayEntryView) return false
    // unknownFields is compared too, so two entries with equal known fields still differ if one
    // kept extra bytes from a decode.
    if (unknownFields != other.unknownFields) return false
    if (author != other.author) return false
    if (latest_published_at_unix_ms != other.latest_published_at_unix_ms) return false
    if (has_unseen != other.has_unseen) return false
    if (ring_type != other.ring_type) return false
    if (expires_at_unix_ms != other.expires_at_unix_ms) return false
    return true
  }

  public override fun hashCode(): Int {
    // hashCode is the cached field inherited from Message, where 0 means not yet computed, so a
    // result that happens to be 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (author?.hashCode() ?: 0)
      result = result * 37 + latest_published_at_unix_ms.hashCode()
      result = result * 37 + has_unseen.hashCode()
      result = result * 37 + ring_type.hashCode()
      result = result * 37 + expires_at_unix_ms.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // author is printed only when present; the other four fields always appear, even at default,
    // and unknownFields never does.
    if (author != null) result += """author=$author"""
    result += """latest_published_at_unix_ms=$latest_published_at_unix_ms"""
    result += """has_unseen=$has_unseen"""
    result += """ring_type=$ring_type"""
    result += """expires_at_unix_ms=$expires_at_unix_ms"""
    return result.joinToString(prefix = "TrayEntryView{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TrayEntryView> = object : ProtoAdapter<TrayEntryView>(
      FieldEncoding.LENGTH_DELIMITED, 
      TrayEntryView::class, 
      "type.googleapis.com/clientapi.stories.v1.TrayEntryView", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // Example: has_unseen = true adds 2 bytes (one key byte for tag 3 plus one value byte), and
      // latest_published_at_unix_ms = 1000 adds 3 bytes (a key byte plus a two-byte varint); a
      // negative INT64 takes 10 value bytes. The total must match what encode writes.
      public override fun encodedSize(`value`: TrayEntryView): Int {
        var size = value.unknownFields.size
        if (value.author != null) size += User.ADAPTER.encodedSizeWithTag(1, value.author)
        if (value.latest_published_at_unix_ms != 0L) size +=
            ProtoAdapter.INT64.encodedSizeWithTag(2, value.latest_published_at_unix_ms)
        if (value.has_unseen != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3,
            value.has_unseen)
        if (value.ring_type != StoryRingType.STORY_RING_TYPE_UNSPECIFIED) size +=
            StoryRingType.ADAPTER.encodedSizeWithTag(5, value.ring_type)
        if (value.expires_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(6,
            value.expires_at_unix_ms)
        return size
      }

      // Writes the known fields in ascending tag order, skipping each one at its default, then
      // appends unknownFields unchanged.
      public override fun encode(writer: ProtoWriter, `value`: TrayEntryView) {
        if (value.author != null) User.ADAPTER.encodeWithTag(writer, 1, value.author)
        if (value.latest_published_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2,
            value.latest_published_at_unix_ms)
        if (value.has_unseen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_unseen)
        if (value.ring_type != StoryRingType.STORY_RING_TYPE_UNSPECIFIED) StoryRingType.ADAPTER.encodeWithTag(writer, 5, value.ring_type)
        if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 6,
            value.expires_at_unix_ms)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end, so fields go in descending tag order
      // with unknownFields first; the finished bytes match the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: TrayEntryView) {
        writer.writeBytes(value.unknownFields)
        if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 6,
            value.expires_at_unix_ms)
        if (value.ring_type != StoryRingType.STORY_RING_TYPE_UNSPECIFIED) StoryRingType.ADAPTER.encodeWithTag(writer, 5, value.ring_type)
        if (value.has_unseen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_unseen)
        if (value.latest_published_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2,
            value.latest_published_at_unix_ms)
        if (value.author != null) User.ADAPTER.encodeWithTag(writer, 1, value.author)
      }

      public override fun decode(reader: ProtoReader): TrayEntryView {
        var author: User? = null
        var latest_published_at_unix_ms: Long = 0L
        var has_unseen: Boolean = false
        var ring_type: StoryRingType = StoryRingType.STORY_RING_TYPE_UNSPECIFIED
        var expires_at_unix_ms: Long = 0L
        // forEachTag runs the block once per field on the wire and returns the bytes collected by
        // readUnknownField and addUnknownField; if a tag repeats, the later value replaces the
        // earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> author = User.ADAPTER.decode(reader)
            2 -> latest_published_at_unix_ms = ProtoAdapter.INT64.decode(reader)
            3 -> has_unseen = ProtoAdapter.BOOL.decode(reader)
            // A number StoryRingType does not know raises EnumConstantNotFoundException. The raw
            // number is kept as a VARINT unknown field so it is re-encoded later, and ring_type
            // stays UNSPECIFIED.
            5 -> try {
              ring_type = StoryRingType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            6 -> expires_at_unix_ms = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TrayEntryView(
          author = author,
          latest_published_at_unix_ms = latest_published_at_unix_ms,
          has_unseen = has_unseen,
          ring_type = ring_type,
          expires_at_unix_ms = expires_at_unix_ms,
          unknownFields = unknownFields
        )
      }

      // Keeps every scalar and the ring type, runs author through User's own redact, and drops
      // unknownFields.
      public override fun redact(`value`: TrayEntryView): TrayEntryView = TrayEntryView(
        author = value.author?.let(User.ADAPTER::redact),
        latest_published_at_unix_ms = value.latest_published_at_unix_ms,
        has_unseen = value.has_unseen,
        ring_type = value.ring_type,
        expires_at_unix_ms = value.expires_at_unix_ms,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
