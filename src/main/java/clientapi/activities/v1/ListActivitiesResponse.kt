/*
 * Holds one page of activity results, a cursor for the next page and a flag for whether more
 * remain, and converts them to and from protobuf bytes through the Wire ADAPTER in the companion.
 * decode puts any tags it does not recognize into unknownFields, so a re-encode writes them back
 * out. Both encode paths, encodedSize and decode must agree on tags 1, 2 and 3, and equals and
 * hashCode compare the same four values.
 */
package clientapi.activities.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * Every parameter defaults to its proto3 default, so a field that is missing on the wire and one
 * that holds its default build equal instances.
 */
class ListActivitiesResponse(
  activities: List<Activity> = emptyList(),
  next_cursor: String = "",
  has_more: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ListActivitiesResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * An empty cursor is the proto3 default and is never encoded, so a receiver cannot tell an empty
   * cursor from a missing one.
   */
  val next_cursor: String = next_cursor

  /**
   * Whether there are more activities available.
   */
  val has_more: Boolean = has_more

  val activities: List<Activity> = immutableCopyOf("activities", activities)

  // This message has no builder.
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * No builder exists, so instances are made with the constructor and named arguments.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ListActivitiesResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (activities != other.activities) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed, so
    // values that hash to exactly 0 are hashed again on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + activities.hashCode()
      result = result * 37 + next_cursor.hashCode()
      result = result * 37 + has_more.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty activities list is left out of the text, while the cursor and flag always appear,
    // with the cursor passed through sanitize.
    if (activities.isNotEmpty()) result += "activities=$activities"
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    return result.joinToString(prefix = "ListActivitiesResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ListActivitiesResponse> = object : ProtoAdapter<ListActivitiesResponse>(
      FieldEncoding.LENGTH_DELIMITED,
      ListActivitiesResponse::class,
      "type.googleapis.com/clientapi.activities.v1.ListActivitiesResponse",
      Syntax.PROTO_3,
      null,
      "clientapi/activities/v1/activities.proto"
    ) {
      override fun encodedSize(`value`: ListActivitiesResponse): Int {
        var size = value.unknownFields.size
        // The repeated adapter adds the size of every entry with its own tag, and an empty list
        // adds nothing.
        size += Activity.ADAPTER.asRepeated().encodedSizeWithTag(1, value.activities)
        // Defaults are skipped here just as in encode; a cursor of "abc" adds 1 tag byte, 1 length
        // byte and 3 data bytes, 5 in all, and has_more true adds 2.
        if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ListActivitiesResponse) {
        Activity.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.activities)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: ListActivitiesResponse) {
        // The reverse writer fills from the end, so writing unknown fields first and tag 1 last
        // gives the same order as the forward encode: 1, 2, 3, then unknown fields.
        writer.writeBytes(value.unknownFields)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        Activity.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.activities)
      }

      override fun decode(reader: ProtoReader): ListActivitiesResponse {
        var next_cursor: String = ""
        var has_more: Boolean = false
        val activities = mutableListOf<Activity>()
        // Each tag 1 appends one activity, a repeated tag 2 or 3 keeps the last value read, and
        // unrecognized tags are gathered into the returned ByteString.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> activities.add(Activity.ADAPTER.decode(reader))
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ListActivitiesResponse(
          activities = activities,
          next_cursor = next_cursor,
          has_more = has_more,
          unknownFields = unknownFields
        )
      }

      // Each activity is redacted by its own adapter and unknown fields are dropped, while the
      // cursor and flag are kept as they are.
      override fun redact(`value`: ListActivitiesResponse): ListActivitiesResponse = ListActivitiesResponse(
        activities = value.activities.redactElements(Activity.ADAPTER),
        next_cursor = value.next_cursor,
        has_more = value.has_more,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
