/*
 * Wraps an optional Activity as field 1 of a proto3 response message, with a Wire adapter that
 * sizes, encodes, decodes and redacts it by handing the nested value to Activity.ADAPTER.
 * Equality, hashing and text form cover that one field plus any unknown-field bytes kept from
 * decoding.
 */
package clientapi.activities.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * ====================================
 * Response Messages
 * ====================================
 */
public class GetActivityResponse(
  public val activity: Activity? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetActivityResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Hidden and throwing, as in Activity; use copy to change fields.
   */
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  public override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetActivityResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (activity != other.activity) return false
    return true
  }

  /**
   * Cached in the inherited field with 0 meaning not computed; the result is the unknown-field
   * hash times 37 plus the activity hash, or plus 0 when activity is null.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (activity?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Prints GetActivityResponse{} when activity is null, and never shows unknown bytes.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (activity != null) result += """activity=$activity"""
    return result.joinToString(prefix = "GetActivityResponse{", separator = ", ", postfix = "}")
  }

  public fun copy(activity: Activity? = this.activity, unknownFields: ByteString =
      this.unknownFields): GetActivityResponse = GetActivityResponse(activity, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetActivityResponse> = object :
        ProtoAdapter<GetActivityResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetActivityResponse::class, 
      "type.googleapis.com/clientapi.activities.v1.GetActivityResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/activities/v1/activities.proto"
    ) {
      // An absent activity costs nothing; a present one adds a key byte, a length prefix and
      // Activity.ADAPTER's own size, so even an Activity with every field at its default adds 2
      // bytes.
      public override fun encodedSize(`value`: GetActivityResponse): Int {
        var size = value.unknownFields.size
        if (value.activity != null) size += Activity.ADAPTER.encodedSizeWithTag(1, value.activity)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: GetActivityResponse) {
        if (value.activity != null) Activity.ADAPTER.encodeWithTag(writer, 1, value.activity)
        writer.writeBytes(value.unknownFields)
      }

      // Writes the unknown bytes first because the reverse writer builds output from the end,
      // which leaves them after field 1 in the final bytes.
      public override fun encode(writer: ReverseProtoWriter, `value`: GetActivityResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.activity != null) Activity.ADAPTER.encodeWithTag(writer, 1, value.activity)
      }

      // A missing tag 1 yields a null activity; if tag 1 appears more than once, the last one
      // replaces earlier ones.
      public override fun decode(reader: ProtoReader): GetActivityResponse {
        var activity: Activity? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> activity = Activity.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetActivityResponse(
          activity = activity,
          unknownFields = unknownFields
        )
      }

      // Redacts the nested activity through its adapter and drops unknown bytes.
      public override fun redact(`value`: GetActivityResponse): GetActivityResponse =
          value.copy(
        activity = value.activity?.let(Activity.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
