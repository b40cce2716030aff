/*
 * A protobuf message in proto3 syntax, built on Wire, that carries insight figures for one story
 * segment: a string id, twelve 64-bit counters, a completion rate and an average dwell time in
 * milliseconds. Instances are immutable values, and `equals`, `hashCode` and `toString` cover
 * every declared field. The companion `ADAPTER` turns the message into wire bytes and back. Fields
 * holding proto3 defaults (empty string, zero) are left out of both the size count and the output,
 * so they take no bytes and decode back to the same defaults.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * `unknownFields` holds the bytes of any tags that decoding did not recognise, so encoding the
 * message again writes them back out unchanged.
 */
public class SegmentInsightsView(
  public val segment_id: String,
  public val reach: Long,
  public val impressions: Long,
  public val completions: Long,
  public val likes: Long,
  public val link_taps: Long,
  public val sticker_taps: Long,
  public val exits: Long,
  public val nav_forward: Long,
  public val nav_back: Long,
  public val replies: Long,
  public val shares: Long,
  public val profile_visits: Long,
  public val completion_rate: Double,
  public val avg_dwell_ms: Int,
  unknownFields: ByteString,
) : Message<SegmentInsightsView, Nothing>(ADAPTER, unknownFields) {
  /**
   * Proto3 messages here have no builder, so this always throws. Build instances through the
   * constructor instead, passing `ByteString.EMPTY` when there are no unknown fields.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax.")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SegmentInsightsView) return false
    // Unknown bytes take part in equality, so two messages with the same declared fields but
    // different unrecognised tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (segment_id != other.segment_id) return false
    if (reach != other.reach) return false
    if (impressions != other.impressions) return false
    if (completions != other.completions) return false
    if (likes != other.likes) return false
    if (link_taps != other.link_taps) return false
    if (sticker_taps != other.sticker_taps) return false
    if (exits != other.exits) return false
    if (nav_forward != other.nav_forward) return false
    if (nav_back != other.nav_back) return false
    if (replies != other.replies) return false
    if (shares != other.shares) return false
    if (profile_visits != other.profile_visits) return false
    if (completion_rate != other.completion_rate) return false
    if (avg_dwell_ms != other.avg_dwell_ms) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class's `hashCode` slot, and 0 means "not computed yet". A
    // message whose real hash comes out as 0 is therefore recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies the running value by 37 and adds the next field's hash, wrapping on
      // Int overflow. The order of fields here fixes the result, so reordering these lines changes
      // every hash.
      result = result * 37 + segment_id.hashCode()
      result = result * 37 + reach.hashCode()
      result = result * 37 + impressions.hashCode()
      result = result * 37 + completions.hashCode()
      result = result * 37 + likes.hashCode()
      result = result * 37 + link_taps.hashCode()
      result = result * 37 + sticker_taps.hashCode()
      result = result * 37 + exits.hashCode()
      result = result * 37 + nav_forward.hashCode()
      result = result * 37 + nav_back.hashCode()
      result = result * 37 + replies.hashCode()
      result = result * 37 + shares.hashCode()
      result = result * 37 + profile_visits.hashCode()
      result = result * 37 + completion_rate.hashCode()
      result = result * 37 + avg_dwell_ms.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only the string field goes through `sanitize`; the numbers are printed as they are, e.g.
    // `SegmentInsightsView{segment_id=..., reach=5, ...}`.
    result += """segment_id=${sanitize(segment_id)}"""
    result += """reach=$reach"""
    result += """impressions=$impressions"""
    result += """completions=$completions"""
    result += """likes=$likes"""
    result += """link_taps=$link_taps"""
    result += """sticker_taps=$sticker_taps"""
    result += """exits=$exits"""
    result += """nav_forward=$nav_forward"""
    result += """nav_back=$nav_back"""
    result += """replies=$replies"""
    result += """shares=$shares"""
    result += """profile_visits=$profile_visits"""
    result += """completion_rate=$completion_rate"""
    result += """avg_dwell_ms=$avg_dwell_ms"""
    return result.joinToString(prefix = "SegmentInsightsView{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SegmentInsightsView> = object :
        ProtoAdapter<SegmentInsightsView>(
      FieldEncoding.LENGTH_DELIMITED, 
      SegmentInsightsView::class, 
      "type.googleapis.com/clientapi.stories.v1.SegmentInsightsView", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // This must use exactly the same skip conditions as both `encode` methods, or writers would
      // reserve the wrong number of bytes. Worked example: `reach = 150` costs 1 tag byte plus a
      // 2-byte varint (150 ≥ 128), so 3 bytes. A negative INT64 always costs a 10-byte varint.
      public override fun encodedSize(`value`: SegmentInsightsView): Int {
        var size = value.unknownFields.size
        if (value.segment_id != "") size += STRING.encodedSizeWithTag(1, value.segment_id)
        if (value.reach != 0L) size += INT64.encodedSizeWithTag(2, value.reach)
        if (value.impressions != 0L) size += INT64.encodedSizeWithTag(3, value.impressions)
        if (value.completions != 0L) size += INT64.encodedSizeWithTag(4, value.completions)
        if (value.likes != 0L) size += INT64.encodedSizeWithTag(5, value.likes)
        if (value.link_taps != 0L) size += INT64.encodedSizeWithTag(6, value.link_taps)
        if (value.sticker_taps != 0L) size += INT64.encodedSizeWithTag(7, value.sticker_taps)
        if (value.exits != 0L) size += INT64.encodedSizeWithTag(8, value.exits)
        if (value.nav_forward != 0L) size += INT64.encodedSizeWithTag(9, value.nav_forward)
        if (value.nav_back != 0L) size += INT64.encodedSizeWithTag(10, value.nav_back)
        if (value.replies != 0L) size += INT64.encodedSizeWithTag(11, value.replies)
        if (value.shares != 0L) size += INT64.encodedSizeWithTag(12, value.shares)
        if (value.profile_visits != 0L) size += INT64.encodedSizeWithTag(13, value.profile_visits)
        // `equals(0.0)` is used instead of `!=`. `Double.equals` treats -0.0 as different from
        // 0.0, and NaN as equal to NaN. So only positive zero is skipped, while -0.0 and NaN are
        // still written and survive a round trip.
        if (!value.completion_rate.equals(0.0)) size += DOUBLE.encodedSizeWithTag(14,
            value.completion_rate)
        // `avg_dwell_ms` is a Kotlin `Int` sent as an unsigned 32-bit varint, so zero is the only
        // value left out.
        if (value.avg_dwell_ms != 0) size += UINT32.encodedSizeWithTag(15, value.avg_dwell_ms)
        return size
      }

      // The forward writer emits fields in ascending tag order and appends the preserved unknown
      // bytes after them.
      public override fun encode(writer: ProtoWriter, `value`: SegmentInsightsView) {
        if (value.segment_id != "") STRING.encodeWithTag(writer, 1, value.segment_id)
        if (value.reach != 0L) INT64.encodeWithTag(writer, 2, value.reach)
        if (value.impressions != 0L) INT64.encodeWithTag(writer, 3, value.impressions)
        if (value.completions != 0L) INT64.encodeWithTag(writer, 4, value.completions)
        if (value.likes != 0L) INT64.encodeWithTag(writer, 5, value.likes)
        if (value.link_taps != 0L) INT64.encodeWithTag(writer, 6, value.link_taps)
        if (value.sticker_taps != 0L) INT64.encodeWithTag(writer, 7, value.sticker_taps)
        if (value.exits != 0L) INT64.encodeWithTag(writer, 8, value.exits)
        if (value.nav_forward != 0L) INT64.encodeWithTag(writer, 9, value.nav_forward)
        if (value.nav_back != 0L) INT64.encodeWithTag(writer, 10, value.nav_back)
        if (value.replies != 0L) INT64.encodeWithTag(writer, 11, value.replies)
        if (value.shares != 0L) INT64.encodeWithTag(writer, 12, value.shares)
        if (value.profile_visits != 0L) INT64.encodeWithTag(writer, 13, value.profile_visits)
        if (!value.completion_rate.equals(0.0)) DOUBLE.encodeWithTag(writer, 14, value.completion_rate)
        if (value.avg_dwell_ms != 0) UINT32.encodeWithTag(writer, 15, value.avg_dwell_ms)
        writer.writeBytes(value.unknownFields)
      }

      // `ReverseProtoWriter` fills its buffer from the end backwards, so the calls run in mirror
      // order: unknown bytes first, then tag 15 down to tag 1. The finished bytes match the
      // forward `encode`. A new field has to be added at the matching mirrored spot in both
      // methods.
      public override fun encode(writer: ReverseProtoWriter, `value`: SegmentInsightsView) {
        writer.writeBytes(value.unknownFields)
        if (value.avg_dwell_ms != 0) UINT32.encodeWithTag(writer, 15, value.avg_dwell_ms)
        // The same sign-aware zero check as in `encodedSize` keeps -0.0 and NaN in the output.
        if (!value.completion_rate.equals(0.0)) DOUBLE.encodeWithTag(writer, 14, value.completion_rate)
        if (value.profile_visits != 0L) INT64.encodeWithTag(writer, 13, value.profile_visits)
        if (value.shares != 0L) INT64.encodeWithTag(writer, 12, value.shares)
        if (value.replies != 0L) INT64.encodeWithTag(writer, 11, value.replies)
        if (value.nav_back != 0L) INT64.encodeWithTag(writer, 10, value.nav_back)
        if (value.nav_forward != 0L) INT64.encodeWithTag(writer, 9, value.nav_forward)
        if (value.exits != 0L) INT64.encodeWithTag(writer, 8, value.exits)
        if (value.sticker_taps != 0L) INT64.encodeWithTag(writer, 7, value.sticker_taps)
        if (value.link_taps != 0L) INT64.encodeWithTag(writer, 6, value.link_taps)
        if (value.likes != 0L) INT64.encodeWithTag(writer, 5, value.likes)
        if (value.completions != 0L) INT64.encodeWithTag(writer, 4, value.completions)
        if (value.impressions != 0L) INT64.encodeWithTag(writer, 3, value.impressions)
        if (value.reach != 0L) INT64.encodeWithTag(writer, 2, value.reach)
        if (value.segment_id != "") STRING.encodeWithTag(writer, 1, value.segment_id)
      }

      // Every local starts at its proto3 default, so tags missing from the input leave 0, 0.0 or
      // "". If a tag appears twice, the later value overwrites the earlier one.
      public override fun decode(reader: ProtoReader): SegmentInsightsView {
        var segment_id: String = ""
        var reach: Long = 0L
        var impressions: Long = 0L
        var completions: Long = 0L
        var likes: Long = 0L
        var link_taps: Long = 0L
        var sticker_taps: Long = 0L
        var exits: Long = 0L
        var nav_forward: Long = 0L
        var nav_back: Long = 0L
        var replies: Long = 0L
        var shares: Long = 0L
        var profile_visits: Long = 0L
        var completion_rate: Double = 0.0
        var avg_dwell_ms: Int = 0
        // `forEachTag` calls the lambda once per tag in the input and returns the bytes gathered
        // by `readUnknownField`. Tags outside 1–15 therefore end up in `unknownFields` rather than
        // being dropped.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> segment_id = STRING.decode(reader)
            2 -> reach = INT64.decode(reader)
            3 -> impressions = INT64.decode(reader)
            4 -> completions = INT64.decode(reader)
            5 -> likes = INT64.decode(reader)
            6 -> link_taps = INT64.decode(reader)
            7 -> sticker_taps = INT64.decode(reader)
            8 -> exits = INT64.decode(reader)
            9 -> nav_forward = INT64.decode(reader)
            10 -> nav_back = INT64.decode(reader)
            11 -> replies = INT64.decode(reader)
            12 -> shares = INT64.decode(reader)
            13 -> profile_visits = INT64.decode(reader)
            14 -> completion_rate = DOUBLE.decode(reader)
            // The value is read as UINT32 but stored in a signed `Int`.
            15 -> avg_dwell_ms = UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The gathered unknown bytes are handed to the constructor, so decoding and then encoding
        // again keeps fields this version does not know about.
        return SegmentInsightsView(
          segment_id = segment_id,
          reach = reach,
          impressions = impressions,
          completions = completions,
          likes = likes,
          link_taps = link_taps,
          sticker_taps = sticker_taps,
          exits = exits,
          nav_forward = nav_forward,
          nav_back = nav_back,
          replies = replies,
          shares = shares,
          profile_visits = profile_visits,
          completion_rate = completion_rate,
          avg_dwell_ms = avg_dwell_ms,
          unknownFields = unknownFields
        )
      }

      // Every declared field is copied unchanged, because none is marked for redaction. Only the
      // unknown bytes are replaced with `ByteString.EMPTY`.
      public override fun redact(`value`: SegmentInsightsView): SegmentInsightsView =
          SegmentInsightsView(value.segment_id, value.reach, value.impressions, value.completions,
          value.likes, value.link_taps, value.sticker_taps, value.exits, value.nav_forward,
          value.nav_back, value.replies, value.shares, value.profile_visits, value.completion_rate,
          value.avg_dwell_ms, ByteString.EMPTY)
    }

    /**
     * A fixed serial version for Java serialization of the message, so serialized forms stay
     * compatible as long as this constant does not change.
     */
    private const val serialVersionUID: Long = 0L
  }
}
