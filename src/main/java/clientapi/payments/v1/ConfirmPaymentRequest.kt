/*
 * Holds a proto3 request that carries at most one of three confirmation payloads, tmcell,
 * google_play or app_store, and converts it to and from the wire format through its companion
 * ADAPTER. The three fields act as a oneof: the init block rejects more than one non-null value,
 * and an absent payload is null rather than a default. Size calculation, encoding and decoding
 * each visit tags 2, 3 and 4, handing the nested bytes to each payload type's own adapter.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.countNonNull
import okio.ByteString

public class ConfirmPaymentRequest(
  public val tmcell: TmcellConfirm? = null,
  public val google_play: GooglePlayConfirm? = null,
  public val app_store: AppStoreConfirm? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ConfirmPaymentRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * A constructor call with two payloads throws IllegalArgumentException. decode builds its result
   * through this same constructor, so input that carries two of tags 2, 3 and 4 fails here as
   * well.
   */
  init {
    require(countNonNull(tmcell, google_play, app_store) <= 1) {
      "At most one of tmcell, google_play, app_store may be non-null"
    }
  }

  public override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConfirmPaymentRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (tmcell != other.tmcell) return false
    if (google_play != other.google_play) return false
    if (app_store != other.app_store) return false
    return true
  }

  /**
   * A null payload contributes 0, so with all three null the result is derived from unknownFields
   * alone.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (tmcell?.hashCode() ?: 0)
      result = result * 37 + (google_play?.hashCode() ?: 0)
      result = result * 37 + (app_store?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Null payloads are left out entirely, so an empty request prints as ConfirmPaymentRequest{}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (tmcell != null) result += """tmcell=$tmcell"""
    if (google_play != null) result += """google_play=$google_play"""
    if (app_store != null) result += """app_store=$app_store"""
    return result.joinToString(prefix = "ConfirmPaymentRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ConfirmPaymentRequest> = object : ProtoAdapter<ConfirmPaymentRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConfirmPaymentRequest::class, 
      "type.googleapis.com/clientapi.payments.v1.ConfirmPaymentRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      // No null checks are needed, because Wire's encodedSizeWithTag adds 0 for a null value and
      // encodeWithTag writes nothing for one. Only the payload that is present gets counted or
      // written.
      override fun encodedSize(`value`: ConfirmPaymentRequest): Int {
        var result = value.unknownFields.size
        result += TmcellConfirm.ADAPTER.encodedSizeWithTag(2, value.tmcell)
        result += GooglePlayConfirm.ADAPTER.encodedSizeWithTag(3, value.google_play)
        result += AppStoreConfirm.ADAPTER.encodedSizeWithTag(4, value.app_store)
        return result
      }

      override fun encode(writer: ProtoWriter, `value`: ConfirmPaymentRequest) {
        TmcellConfirm.ADAPTER.encodeWithTag(writer, 2, value.tmcell)
        GooglePlayConfirm.ADAPTER.encodeWithTag(writer, 3, value.google_play)
        AppStoreConfirm.ADAPTER.encodeWithTag(writer, 4, value.app_store)
        writer.writeBytes(value.unknownFields)
      }

      // The unknown bytes are written first and then tags 4, 3 and 2, so the finished output
      // matches the forward order.
      override fun encode(writer: ReverseProtoWriter, `value`: ConfirmPaymentRequest) {
        writer.writeBytes(value.unknownFields)
        AppStoreConfirm.ADAPTER.encodeWithTag(writer, 4, value.app_store)
        GooglePlayConfirm.ADAPTER.encodeWithTag(writer, 3, value.google_play)
        TmcellConfirm.ADAPTER.encodeWithTag(writer, 2, value.tmcell)
      }

      // Each payload tag overwrites its own variable. Tag 1 and every other unmatched number go to
      // readUnknownField and are kept.
      override fun decode(reader: ProtoReader): ConfirmPaymentRequest {
        var tmcell: TmcellConfirm? = null
        var google_play: GooglePlayConfirm? = null
        var app_store: AppStoreConfirm? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            2 -> tmcell = TmcellConfirm.ADAPTER.decode(reader)
            3 -> google_play = GooglePlayConfirm.ADAPTER.decode(reader)
            4 -> app_store = AppStoreConfirm.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConfirmPaymentRequest(
          tmcell = tmcell,
          google_play = google_play,
          app_store = app_store,
          unknownFields = unknownFields
        )
      }

      // The payload that is present is redacted through its own adapter, null payloads stay null,
      // and unknownFields is dropped.
      override fun redact(`value`: ConfirmPaymentRequest): ConfirmPaymentRequest = ConfirmPaymentRequest(
        tmcell = value.tmcell?.let(TmcellConfirm.ADAPTER::redact),
        google_play = value.google_play?.let(GooglePlayConfirm.ADAPTER::redact),
        app_store = value.app_store?.let(AppStoreConfirm.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
