/*
 * Defines a purchase-intent message with twelve fields and converts it to and from the protobuf
 * proto3 binary format through the Wire library. The companion ADAPTER does all the work:
 * encodedSize, encode and decode each visit the same field tags (1, 2, 4 to 7, 10 to 15) and skip
 * any field that holds its default. Unrecognised tags and unrecognised enum numbers are kept in
 * unknownFields, so they are written back out again. Instances are immutable and are built only
 * through the constructor or through decode, because newBuilder always throws.
 */
package clientapi.gifts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every field is a non-null value, so an absent field is represented by its proto3 default: an
 * empty string, 0L, or the enum's UNSPECIFIED constant. unknownFields holds raw bytes for tags
 * this class does not model.
 */
public class PurchaseIntent(
  public val id: String,
  public val receiver_user_id: Long,
  public val congratulation_message: String,
  public val sender_visibility: SenderVisibility,
  public val gift_style_id: String,
  public val status: PurchaseIntentStatus,
  public val created_at_unix: Long,
  public val updated_at_unix: Long,
  public val paid_at_unix: Long,
  public val fulfilled_at_unix: Long,
  public val product_type: GiftProductType,
  public val product_id: String,
  unknownFields: ByteString,
) : Message<PurchaseIntent, Nothing>(ADAPTER, unknownFields) {
  /**
   * This always throws, so a changed copy has to be made by calling the constructor with the new
   * values.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("PurchaseIntent.newBuilder is not supported for messages with extensions.")

  /**
   * Two intents with identical modelled fields are still unequal when their unknownFields bytes
   * differ, for example when one of them was decoded from input carrying extra tags.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PurchaseIntent) return false
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (receiver_user_id != other.receiver_user_id) return false
    if (congratulation_message != other.congratulation_message) return false
    if (sender_visibility != other.sender_visibility) return false
    if (gift_style_id != other.gift_style_id) return false
    if (status != other.status) return false
    if (created_at_unix != other.created_at_unix) return false
    if (updated_at_unix != other.updated_at_unix) return false
    if (paid_at_unix != other.paid_at_unix) return false
    if (fulfilled_at_unix != other.fulfilled_at_unix) return false
    if (product_type != other.product_type) return false
    if (product_id != other.product_id) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode property, and 0 means "not computed yet". If
   * the combined value happens to be 0, it is recomputed on every call, although the answer stays
   * the same because the object is immutable.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding the next field's hash. Fields follow constructor
      // order, so reordering these lines changes every hash value.
      result = result * 37 + id.hashCode()
      result = result * 37 + receiver_user_id.hashCode()
      result = result * 37 + congratulation_message.hashCode()
      result = result * 37 + sender_visibility.hashCode()
      result = result * 37 + gift_style_id.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + created_at_unix.hashCode()
      result = result * 37 + updated_at_unix.hashCode()
      result = result * 37 + paid_at_unix.hashCode()
      result = result * 37 + fulfilled_at_unix.hashCode()
      result = result * 37 + product_type.hashCode()
      result = result * 37 + product_id.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * String fields go through sanitize before being joined, and the other fields are printed as
   * they are. All fields are listed, including those with default values.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """id=${sanitize(id)}"""
    result += """receiver_user_id=$receiver_user_id"""
    result += """congratulation_message=${sanitize(congratulation_message)}"""
    result += """sender_visibility=$sender_visibility"""
    result += """gift_style_id=${sanitize(gift_style_id)}"""
    result += """status=$status"""
    result += """created_at_unix=$created_at_unix"""
    result += """updated_at_unix=$updated_at_unix"""
    result += """paid_at_unix=$paid_at_unix"""
    result += """fulfilled_at_unix=$fulfilled_at_unix"""
    result += """product_type=$product_type"""
    result += """product_id=${sanitize(product_id)}"""
    return result.joinToString(prefix = "PurchaseIntent{", separator = ", ", postfix = "}")
  }

  public companion object {
    /**
     * The single codec for this type. Any caller that serialises a PurchaseIntent uses it, and the
     * base Message class receives it in the constructor.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<PurchaseIntent> = object :
        ProtoAdapter<PurchaseIntent>(
      FieldEncoding.LENGTH_DELIMITED, 
      PurchaseIntent::class, 
      "type.googleapis.com/clientapi.gifts.v1.PurchaseIntent", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // Adds the tag, length and payload bytes for each non-default field to the unknown-bytes
      // size. For example, id "abc" adds 5 bytes (a 1-byte tag, a 1-byte length and 3 bytes of
      // text), while receiver_user_id 0L adds nothing. The conditions here must match both encode
      // methods, or the size will disagree with the bytes actually written.
      public override fun encodedSize(`value`: PurchaseIntent): Int {
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.receiver_user_id != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2,
            value.receiver_user_id)
        if (value.congratulation_message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.congratulation_message)
        if (value.sender_visibility != SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED) size +=
            SenderVisibility.ADAPTER.encodedSizeWithTag(5, value.sender_visibility)
        if (value.gift_style_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6,
            value.gift_style_id)
        if (value.status != PurchaseIntentStatus.PURCHASE_INTENT_STATUS_UNSPECIFIED) size +=
            PurchaseIntentStatus.ADAPTER.encodedSizeWithTag(7, value.status)
        if (value.created_at_unix != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(10,
            value.created_at_unix)
        if (value.updated_at_unix != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(11,
            value.updated_at_unix)
        if (value.paid_at_unix != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(12,
            value.paid_at_unix)
        if (value.fulfilled_at_unix != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(13,
            value.fulfilled_at_unix)
        if (value.product_type != GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED) size +=
            GiftProductType.ADAPTER.encodedSizeWithTag(14, value.product_type)
        if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(15,
            value.product_id)
        return size
      }

      // Writes fields in ascending tag order and leaves out defaults. Because of this, decoding a
      // value and encoding it again drops any field that was explicitly set to its default on the
      // wire.
      public override fun encode(writer: ProtoWriter, `value`: PurchaseIntent) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.receiver_user_id != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2,
            value.receiver_user_id)
        if (value.congratulation_message != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.congratulation_message)
        if (value.sender_visibility != SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED)
            SenderVisibility.ADAPTER.encodeWithTag(writer, 5, value.sender_visibility)
        if (value.gift_style_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.gift_style_id)
        if (value.status != PurchaseIntentStatus.PURCHASE_INTENT_STATUS_UNSPECIFIED)
            PurchaseIntentStatus.ADAPTER.encodeWithTag(writer, 7, value.status)
        if (value.created_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 10,
            value.created_at_unix)
        if (value.updated_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 11,
            value.updated_at_unix)
        if (value.paid_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 12,
            value.paid_at_unix)
        if (value.fulfilled_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 13,
            value.fulfilled_at_unix)
        if (value.product_type != GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED)
            GiftProductType.ADAPTER.encodeWithTag(writer, 14, value.product_type)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.product_id)
        // Preserved unknown tags are appended after the known fields. Their original position in
        // the input is not restored.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds its output from the end, so fields are emitted from the highest
      // tag to the lowest and unknownFields comes first. This produces the same byte order as the
      // forward encode method.
      public override fun encode(writer: ReverseProtoWriter, `value`: PurchaseIntent) {
        writer.writeBytes(value.unknownFields)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.product_id)
        if (value.product_type != GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED)
            GiftProductType.ADAPTER.encodeWithTag(writer, 14, value.product_type)
        if (value.fulfilled_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 13,
            value.fulfilled_at_unix)
        if (value.paid_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 12,
            value.paid_at_unix)
        if (value.updated_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 11,
            value.updated_at_unix)
        if (value.created_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 10,
            value.created_at_unix)
        if (value.status != PurchaseIntentStatus.PURCHASE_INTENT_STATUS_UNSPECIFIED)
            PurchaseIntentStatus.ADAPTER.encodeWithTag(writer, 7, value.status)
        if (value.gift_style_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.gift_style_id)
        if (value.sender_visibility != SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED)
            SenderVisibility.ADAPTER.encodeWithTag(writer, 5, value.sender_visibility)
        if (value.congratulation_message != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.congratulation_message)
        if (value.receiver_user_id != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2,
            value.receiver_user_id)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      // Each local variable starts at its default, so any tag missing from the input leaves that
      // default in the result.
      public override fun decode(reader: ProtoReader): PurchaseIntent {
        var id: String = ""
        var receiver_user_id: Long = 0L
        var congratulation_message: String = ""
        var sender_visibility: SenderVisibility = SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED
        var gift_style_id: String = ""
        var status: PurchaseIntentStatus = PurchaseIntentStatus.PURCHASE_INTENT_STATUS_UNSPECIFIED
        var created_at_unix: Long = 0L
        var updated_at_unix: Long = 0L
        var paid_at_unix: Long = 0L
        var fulfilled_at_unix: Long = 0L
        var product_type: GiftProductType = GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED
        var product_id: String = ""
        // forEachTag loops until the message ends and returns the bytes gathered for unknown tags.
        // If a tag appears twice, the later value overwrites the earlier one. Tags 3, 8 and 9, and
        // any other unlisted tag, go to the else branch.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> receiver_user_id = ProtoAdapter.INT64.decode(reader)
            4 -> congratulation_message = ProtoAdapter.STRING.decode(reader)
            // When the enum number has no matching constant, the field keeps its UNSPECIFIED
            // default. The raw number is saved as a varint unknown field under tag 5 and is
            // therefore written out again on the next encode. Tags 7 and 14 use the same pattern.
            5 -> try {
              sender_visibility = SenderVisibility.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            6 -> gift_style_id = ProtoAdapter.STRING.decode(reader)
            7 -> try {
              status = PurchaseIntentStatus.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            10 -> created_at_unix = ProtoAdapter.INT64.decode(reader)
            11 -> updated_at_unix = ProtoAdapter.INT64.decode(reader)
            12 -> paid_at_unix = ProtoAdapter.INT64.decode(reader)
            13 -> fulfilled_at_unix = ProtoAdapter.INT64.decode(reader)
            14 -> try {
              product_type = GiftProductType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            15 -> product_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // All fields are passed by name, so this call will still compile if the constructor's
        // parameters are reordered.
        return PurchaseIntent(
          id = id,
          receiver_user_id = receiver_user_id,
          congratulation_message = congratulation_message,
          sender_visibility = sender_visibility,
          gift_style_id = gift_style_id,
          status = status,
          created_at_unix = created_at_unix,
          updated_at_unix = updated_at_unix,
          paid_at_unix = paid_at_unix,
          fulfilled_at_unix = fulfilled_at_unix,
          product_type = product_type,
          product_id = product_id,
          unknownFields = unknownFields
        )
      }

      // Returns a copy in which every modelled field is unchanged and only the unknown bytes are
      // removed.
      public override fun redact(`value`: PurchaseIntent): PurchaseIntent = PurchaseIntent(
        id = value.id,
        receiver_user_id = value.receiver_user_id,
        congratulation_message = value.congratulation_message,
        sender_visibility = value.sender_visibility,
        gift_style_id = value.gift_style_id,
        status = value.status,
        created_at_unix = value.created_at_unix,
        updated_at_unix = value.updated_at_unix,
        paid_at_unix = value.paid_at_unix,
        fulfilled_at_unix = value.fulfilled_at_unix,
        product_type = value.product_type,
        product_id = value.product_id,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
