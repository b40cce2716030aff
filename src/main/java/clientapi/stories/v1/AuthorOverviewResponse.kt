/*
 * Holds a proto3 summary of an author's totals (reach, impressions, likes, follows from story)
 * plus a repeated list of per-day points, and converts it to and from the wire format through the
 * companion ADAPTER. The four counts are int64 fields 1 to 4 and the day points are field 5. Any
 * other tags read during decode are kept in unknownFields and written back after the known fields.
 * Following proto3 rules, a count of zero is never written, and decode starts every count at 0, so
 * a zero count and an absent one read back the same. Instances are immutable and have no builder.
 */
package clientapi.stories.v1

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

class AuthorOverviewResponse(
  val reach: Long,
  val impressions: Long,
  val likes: Long,
  val follows_from_story: Long,
  daily: List<OverviewDayPoint>,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AuthorOverviewResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Stored as an immutable copy, so the caller's list can change afterwards without affecting this
   * message.
   */
  val daily: List<OverviewDayPoint> = immutableCopyOf("daily", daily)

  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax!")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AuthorOverviewResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (reach != other.reach) return false
    if (impressions != other.impressions) return false
    if (likes != other.likes) return false
    if (follows_from_story != other.follows_from_story) return false
    if (daily != other.daily) return false
    return true
  }

  override fun hashCode(): Int {
    // 0 in the base field means not yet computed; each field is then folded in with a multiplier
    // of 37 in declaration order, starting from the unknown fields.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + reach.hashCode()
      result = result * 37 + impressions.hashCode()
      result = result * 37 + likes.hashCode()
      result = result * 37 + follows_from_story.hashCode()
      result = result * 37 + daily.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Counts are printed even when zero, while the day list is printed only when it is not empty.
    result += """reach=$reach"""
    result += """impressions=$impressions"""
    result += """likes=$likes"""
    result += """follows_from_story=$follows_from_story"""
    if (daily.isNotEmpty()) result += """daily=$daily"""
    return result.joinToString(prefix = "AuthorOverviewResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AuthorOverviewResponse> = object : ProtoAdapter<AuthorOverviewResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      AuthorOverviewResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.AuthorOverviewResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(`value`: AuthorOverviewResponse): Int {
        var size = value.unknownFields.size
        // Each nonzero count costs one tag byte plus its varint; for example reach 300 adds 1 + 2
        // = 3 bytes, and a negative count takes the full 10-byte varint.
        if (value.reach != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.reach)
        if (value.impressions != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2,
            value.impressions)
        if (value.likes != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.likes)
        if (value.follows_from_story != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4,
            value.follows_from_story)
        // The repeated adapter adds a tag and a length prefix for each day point, and nothing for
        // an empty list.
        size += OverviewDayPoint.ADAPTER.asRepeated().encodedSizeWithTag(5, value.daily)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AuthorOverviewResponse) {
        if (value.reach != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.reach)
        if (value.impressions != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.impressions)
        if (value.likes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.likes)
        if (value.follows_from_story != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4,
            value.follows_from_story)
        OverviewDayPoint.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.daily)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go out from 5 down to 1 after the unknown bytes because this writer builds its
      // output backwards, which gives the same order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: AuthorOverviewResponse) {
        writer.writeBytes(value.unknownFields)
        OverviewDayPoint.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.daily)
        if (value.follows_from_story != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4,
            value.follows_from_story)
        if (value.likes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.likes)
        if (value.impressions != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.impressions)
        if (value.reach != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.reach)
      }

      override fun decode(reader: ProtoReader): AuthorOverviewResponse {
        var reach: Long = 0L
        var impressions: Long = 0L
        var likes: Long = 0L
        var follows_from_story: Long = 0L
        val daily = mutableListOf<OverviewDayPoint>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a scalar tag appears more than once, the last value read wins, since each
            // occurrence just reassigns the local variable.
            1 -> reach = ProtoAdapter.INT64.decode(reader)
            2 -> impressions = ProtoAdapter.INT64.decode(reader)
            3 -> likes = ProtoAdapter.INT64.decode(reader)
            4 -> follows_from_story = ProtoAdapter.INT64.decode(reader)
            // Each tag 5 entry appends one day point in stream order.
            5 -> daily.add(OverviewDayPoint.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return AuthorOverviewResponse(
          reach = reach,
          impressions = impressions,
          likes = likes,
          follows_from_story = follows_from_story,
          daily = daily,
          unknownFields = unknownFields
        )
      }

      // Only the day points are redacted, through their own adapter; the four counts are copied
      // unchanged and unknown fields are cleared.
      override fun redact(`value`: AuthorOverviewResponse): AuthorOverviewResponse = AuthorOverviewResponse(
        reach = value.reach,
        impressions = value.impressions,
        likes = value.likes,
        follows_from_story = value.follows_from_story,
        daily = value.daily.redactElements(OverviewDayPoint.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
