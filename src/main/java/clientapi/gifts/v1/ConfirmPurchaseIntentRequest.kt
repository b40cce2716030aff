/*
 * Carries a purchase confirmation as a oneof of three proof messages, one per store, of which at
 * most one may be set. Its Wire adapter sizes, writes and reads each proof by delegating to that
 * proof type's own ADAPTER under tags 1 to 3. Absent proofs are null and contribute no bytes. The
 * init check runs on every construction, including inside decode, so input carrying more than one
 * proof tag fails with an IllegalArgumentException instead of yielding an instance. Redact
 * recurses into whichever proof is present and drops unknown bytes at each level.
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
import okio.ByteString

class ConfirmPurchaseIntentRequest(
  val app_store: ApplePurchaseProof? = null,
  val google_play: GooglePurchaseProof? = null,
  val tmcell: TmcellPurchaseProof? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ConfirmPurchaseIntentRequest, Nothing>(ADAPTER, unknownFields) {
  init {
    // countNonNull counts the set proofs. If app_store and tmcell are both set the count is 2,
    // which fails, while all three null gives 0 and yields an empty request.
    require(countNonNull(app_store, google_play, tmcell) <= 1) {
      "At most one of app_store, google_play, tmcell may be non-null"
    }
  }
  
  // This message has no builder.
  @Deprecated(message = "Builders are not supported", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")
  
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConfirmPurchaseIntentRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (app_store != other.app_store) return false
    if (google_play != other.google_play) return false
    if (tmcell != other.tmcell) return false
    return true
  }
  
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null proof adds 0 at its position. The 37 multiplier keeps the positions apart, so an
      // equal proof hash placed in a different slot generally changes the result.
      result = result * 37 + (app_store?.hashCode() ?: 0)
      result = result * 37 + (google_play?.hashCode() ?: 0)
      result = result * 37 + (tmcell?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }
  
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (app_store != null) result += """app_store=$app_store"""
    if (google_play != null) result += """google_play=$google_play"""
    if (tmcell != null) result += """tmcell=$tmcell"""
    return result.joinToString(prefix = "ConfirmPurchaseIntentRequest{", separator = ", ", postfix = "}")
  }
  
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ConfirmPurchaseIntentRequest> = object :
        ProtoAdapter<ConfirmPurchaseIntentRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConfirmPurchaseIntentRequest::class, 
      "type.googleapis.com/clientapi.gifts.v1.ConfirmPurchaseIntentRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      override fun encodedSize(value: ConfirmPurchaseIntentRequest): Int {
        var size = value.unknownFields.size
        // encodedSizeWithTag returns 0 for a null value, so only the set proof counts. It adds its
        // key byte, its length varint and the proof's own encodedSize.
        size += ApplePurchaseProof.ADAPTER.encodedSizeWithTag(1, value.app_store)
        size += GooglePurchaseProof.ADAPTER.encodedSizeWithTag(2, value.google_play)
        size += TmcellPurchaseProof.ADAPTER.encodedSizeWithTag(3, value.tmcell)
        return size
      }
      
      override fun encode(writer: ProtoWriter, value: ConfirmPurchaseIntentRequest) {
        ApplePurchaseProof.ADAPTER.encodeWithTag(writer, 1, value.app_store)
        GooglePurchaseProof.ADAPTER.encodeWithTag(writer, 2, value.google_play)
        TmcellPurchaseProof.ADAPTER.encodeWithTag(writer, 3, value.tmcell)
        writer.writeBytes(value.unknownFields)
      }
      
      override fun encode(writer: ReverseProtoWriter, value: ConfirmPurchaseIntentRequest) {
        writer.writeBytes(value.unknownFields)
        // The order is reversed so the reverse writer, which prepends, still yields tags 1, 2 and
        // 3 followed by the unknown bytes.
        TmcellPurchaseProof.ADAPTER.encodeWithTag(writer, 3, value.tmcell)
        GooglePurchaseProof.ADAPTER.encodeWithTag(writer, 2, value.google_play)
        ApplePurchaseProof.ADAPTER.encodeWithTag(writer, 1, value.app_store)
      }
      
      override fun decode(reader: ProtoReader): ConfirmPurchaseIntentRequest {
        var app_store: ApplePurchaseProof? = null
        var google_play: GooglePurchaseProof? = null
        var tmcell: TmcellPurchaseProof? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag replaces the earlier proof rather than merging with it.
            1 -> app_store = ApplePurchaseProof.ADAPTER.decode(reader)
            2 -> google_play = GooglePurchaseProof.ADAPTER.decode(reader)
            3 -> tmcell = TmcellPurchaseProof.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConfirmPurchaseIntentRequest(
          app_store = app_store,
          google_play = google_play,
          tmcell = tmcell,
          unknownFields = unknownFields
        )
      }

      // Each set proof is redacted by its own adapter. At most one is non-null, so the result
      // still passes the init check.
      override fun redact(value: ConfirmPurchaseIntentRequest): ConfirmPurchaseIntentRequest = ConfirmPurchaseIntentRequest(
        app_store = value.app_store?.let(ApplePurchaseProof.ADAPTER::redact),
        google_play = value.google_play?.let(GooglePurchaseProof.ADAPTER::redact),
        tmcell = value.tmcell?.let(TmcellPurchaseProof.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
    
    private const val serialVersionUID: Long = 0L
  }
}
