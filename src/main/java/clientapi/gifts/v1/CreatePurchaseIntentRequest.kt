/*
 * Defines a protocol-buffers message for the gifts v1 API and its Wire ProtoAdapter, which turns
 * the message into bytes and back. A caller builds an immutable CreatePurchaseIntentRequest, and
 * ADAPTER sizes, writes, reads or redacts it. Scalar fields that hold their proto3 default are
 * left out of the bytes. The three payment fields form a group in which at most one may be set,
 * and the constructor enforces this whenever a request is built, including inside decode. Field
 * numbers and enum values that are not recognised are kept in unknownFields, so they come back out
 * when the message is encoded again.
 */
package clientapi.gifts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.countNonNull
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every parameter has a default equal to its proto3 zero value: 0L, "", an UNSPECIFIED enum
 * constant, or null for the payment messages. `CreatePurchaseIntentRequest()` is therefore the
 * same as an empty encoded message.
 */
public class CreatePurchaseIntentRequest(
    public val receiver_user_id: Long = 0L,
    public val congratulation_message: String = "",
    public val sender_visibility: SenderVisibility = SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED,
    public val gift_style_id: String = "",
    public val tmcell: TmcellPayment? = null,
    public val google_play: GooglePlayPayment? = null,
    public val app_store: AppStorePayment? = null,
    public val source: String = "",
    public val idempotency_key: String = "",
    public val product_type: GiftProductType = GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED,
    public val product_id: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CreatePurchaseIntentRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * This check also runs for decoded messages. If the input bytes carry more than one of tags 6, 7
   * and 8, decode reaches this require and it throws IllegalArgumentException.
   */
  init {
    require(countNonNull(tmcell, google_play, app_store) <= 1) {
      "At most one of tmcell, google_play, app_store may be non-null"
    }
  }

  /**
   * Only the constructor can create a request. This proto3 message has no builder, so any call
   * fails at run time.
   */
  public override fun newBuilder(): Nothing =
      throw AssertionError("Builders are deprecated and only available in proto2 syntax!")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CreatePurchaseIntentRequest) return false
    // unknownFields is part of equality. Two requests with the same known fields are unequal if
    // one kept an unrecognised tag or enum value from decoding.
    if (unknownFields != other.unknownFields) return false
    if (receiver_user_id != other.receiver_user_id) return false
    if (congratulation_message != other.congratulation_message) return false
    if (sender_visibility != other.sender_visibility) return false
    if (gift_style_id != other.gift_style_id) return false
    if (tmcell != other.tmcell) return false
    if (google_play != other.google_play) return false
    if (app_store != other.app_store) return false
    if (source != other.source) return false
    if (idempotency_key != other.idempotency_key) return false
    if (product_type != other.product_type) return false
    if (product_id != other.product_id) return false
    return true
  }

  public override fun hashCode(): Int {
    // Reads the hash cached in Message's `hashCode` field. Zero means "not computed yet", so a
    // hash that really comes out as 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies the running value by 37 and then adds the next field's hash. A null
      // payment field adds 0.
      result = result * 37 + receiver_user_id.hashCode()
      result = result * 37 + congratulation_message.hashCode()
      result = result * 37 + sender_visibility.hashCode()
      result = result * 37 + gift_style_id.hashCode()
      result = result * 37 + (tmcell?.hashCode() ?: 0)
      result = result * 37 + (google_play?.hashCode() ?: 0)
      result = result * 37 + (app_store?.hashCode() ?: 0)
      result = result * 37 + source.hashCode()
      result = result * 37 + idempotency_key.hashCode()
      result = result * 37 + product_type.hashCode()
      result = result * 37 + product_id.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """receiver_user_id=$receiver_user_id"""
    // String fields go through sanitize before they are embedded. The three payment fields appear
    // only when set, while every other field is listed even when it holds its default.
    result += """congratulation_message=${sanitize(congratulation_message)}"""
    result += """sender_visibility=$sender_visibility"""
    result += """gift_style_id=${sanitize(gift_style_id)}"""
    if (tmcell != null) result += """tmcell=$tmcell"""
    if (google_play != null) result += """google_play=$google_play"""
    if (app_store != null) result += """app_store=$app_store"""
    result += """source=${sanitize(source)}"""
    result += """idempotency_key=${sanitize(idempotency_key)}"""
    result += """product_type=$product_type"""
    result += """product_id=${sanitize(product_id)}"""
    return result.joinToString(prefix = "CreatePurchaseIntentRequest{", separator = ", ", postfix =
        "}")
  }

  public companion object {
    /**
     * The arguments are the wire encoding of the message as a whole, its Kotlin class, its type
     * URL, proto3 syntax, no identity value, and the .proto file that declares it.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<CreatePurchaseIntentRequest> = object :
        ProtoAdapter<CreatePurchaseIntentRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      CreatePurchaseIntentRequest::class, 
      "type.googleapis.com/clientapi.gifts.v1.CreatePurchaseIntentRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      public override fun encodedSize(value: CreatePurchaseIntentRequest): Int {
        // Starts from the bytes already held in unknownFields. A default value adds nothing,
        // matching what encode skips. For example, receiver_user_id = 5 costs one key byte for tag
        // 1 plus one varint byte, so 2 bytes in all, while a negative Long needs 10 varint bytes.
        var size = value.unknownFields.size
        if (value.receiver_user_id != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1,
            value.receiver_user_id)
        if (value.congratulation_message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.congratulation_message)
        if (value.sender_visibility != SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED)
            size += SenderVisibility.ADAPTER.encodedSizeWithTag(4, value.sender_visibility)
        if (value.gift_style_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5,
            value.gift_style_id)
        // No default check is made for message fields: a null value passed to encodedSizeWithTag
        // adds 0 bytes.
        size += TmcellPayment.ADAPTER.encodedSizeWithTag(6, value.tmcell)
        size += GooglePlayPayment.ADAPTER.encodedSizeWithTag(7, value.google_play)
        size += AppStorePayment.ADAPTER.encodedSizeWithTag(8, value.app_store)
        if (value.source != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.source)
        if (value.idempotency_key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10,
            value.idempotency_key)
        if (value.product_type != GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED)
            size += GiftProductType.ADAPTER.encodedSizeWithTag(11, value.product_type)
        if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(12,
            value.product_id)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: CreatePurchaseIntentRequest): Unit {
        // Each guard must match the one in encodedSize, or the length prefix written for this
        // message would disagree with the bytes actually written.
        if (value.receiver_user_id != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.receiver_user_id)
        if (value.congratulation_message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.congratulation_message)
        if (value.sender_visibility != SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED)
            SenderVisibility.ADAPTER.encodeWithTag(writer, 4, value.sender_visibility)
        if (value.gift_style_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 5,
            value.gift_style_id)
        if (value.source != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.source)
        if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 10,
            value.idempotency_key)
        if (value.product_type != GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED)
            GiftProductType.ADAPTER.encodeWithTag(writer, 11, value.product_type)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 12, value.product_id)
        // The payment fields are written after tag 12 rather than in field-number order. Decoding
        // does not depend on the order in which tags appear.
        TmcellPayment.ADAPTER.encodeWithTag(writer, 6, value.tmcell)
        GooglePlayPayment.ADAPTER.encodeWithTag(writer, 7, value.google_play)
        AppStorePayment.ADAPTER.encodeWithTag(writer, 8, value.app_store)
        // Unknown fields go last, so anything kept from an earlier decode is passed through
        // unchanged.
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: CreatePurchaseIntentRequest):
          Unit {
        // ReverseProtoWriter fills its buffer from the end, so these calls are made in the exact
        // reverse of the forward encode. The final bytes still read 1, 3, 4, 5, 9–12, 6–8 and then
        // the unknown fields, identical to the ProtoWriter output.
        writer.writeBytes(value.unknownFields)
        AppStorePayment.ADAPTER.encodeWithTag(writer, 8, value.app_store)
        GooglePlayPayment.ADAPTER.encodeWithTag(writer, 7, value.google_play)
        TmcellPayment.ADAPTER.encodeWithTag(writer, 6, value.tmcell)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 12, value.product_id)
        if (value.product_type != GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED)
            GiftProductType.ADAPTER.encodeWithTag(writer, 11, value.product_type)
        if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 10,
            value.idempotency_key)
        if (value.source != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.source)
        if (value.gift_style_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 5,
            value.gift_style_id)
        if (value.sender_visibility != SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED)
            SenderVisibility.ADAPTER.encodeWithTag(writer, 4, value.sender_visibility)
        if (value.congratulation_message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.congratulation_message)
        if (value.receiver_user_id != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.receiver_user_id)
      }

      public override fun decode(reader: ProtoReader): CreatePurchaseIntentRequest {
        // Each local starts at the proto3 default, so a tag missing from the input leaves the
        // matching field at its default.
        var receiver_user_id: Long = 0L
        var congratulation_message: String = ""
        var sender_visibility: SenderVisibility =
            SenderVisibility.SENDER_VISIBILITY_UNSPECIFIED
        var gift_style_id: String = ""
        var tmcell: TmcellPayment? = null
        var google_play: GooglePlayPayment? = null
        var app_store: AppStorePayment? = null
        var source: String = ""
        var idempotency_key: String = ""
        var product_type: GiftProductType = GiftProductType.GIFT_PRODUCT_TYPE_UNSPECIFIED
        var product_id: String = ""
        // forEachTag runs the block once for each tag read and returns the bytes collected by
        // readUnknownField and addUnknownField. If a scalar tag appears twice, the later value
        // overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> receiver_user_id = ProtoAdapter.INT64.decode(reader)
            3 -> congratulation_message = ProtoAdapter.STRING.decode(reader)
            // An enum number not found in SenderVisibility leaves the field at UNSPECIFIED. The
            // raw number is kept as a varint unknown field under tag 4, so decoding and then
            // encoding still emits it.
            4 -> try {
              sender_visibility = SenderVisibility.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> gift_style_id = ProtoAdapter.STRING.decode(reader)
            // Each payment tag is decoded independently of the others. The one-of rule is checked
            // only when the constructor runs below.
            6 -> tmcell = TmcellPayment.ADAPTER.decode(reader)
            7 -> google_play = GooglePlayPayment.ADAPTER.decode(reader)
            8 -> app_store = AppStorePayment.ADAPTER.decode(reader)
            9 -> source = ProtoAdapter.STRING.decode(reader)
            10 -> idempotency_key = ProtoAdapter.STRING.decode(reader)
            // Handled the same way as tag 4. An unrecognised GiftProductType number stays in
            // unknownFields and product_type remains GIFT_PRODUCT_TYPE_UNSPECIFIED.
            11 -> try {
              product_type = GiftProductType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            12 -> product_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CreatePurchaseIntentRequest(
          receiver_user_id = receiver_user_id,
          congratulation_message = congratulation_message,
          sender_visibility = sender_visibility,
          gift_style_id = gift_style_id,
          tmcell = tmcell,
          google_play = google_play,
          app_store = app_store,
          source = source,
          idempotency_key = idempotency_key,
          product_type = product_type,
          product_id = product_id,
          unknownFields = unknownFields
        )
      }

      // Scalar and string fields are copied as they are. Each payment field that is set is passed
      // through its own adapter's redact, and unknownFields is replaced by an empty ByteString. At
      // most one payment field can be non-null, so the rebuilt request still passes the init
      // check.
      public override fun redact(value: CreatePurchaseIntentRequest): CreatePurchaseIntentRequest = CreatePurchaseIntentRequest(
        receiver_user_id = value.receiver_user_id,
        congratulation_message = value.congratulation_message,
        sender_visibility = value.sender_visibility,
        gift_style_id = value.gift_style_id,
        tmcell = value.tmcell?.let(TmcellPayment.ADAPTER::redact),
        google_play = value.google_play?.let(GooglePlayPayment.ADAPTER::redact),
        app_store = value.app_store?.let(AppStorePayment.ADAPTER::redact),
        source = value.source,
        idempotency_key = value.idempotency_key,
        product_type = value.product_type,
        product_id = value.product_id,
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * A fixed serial version that Java serialization checks when a serialized request is read
     * back.
     */
    private const val serialVersionUID: Long = 0L
  }
}
