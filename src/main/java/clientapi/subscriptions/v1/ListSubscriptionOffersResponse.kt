/*
 * Holds a proto3 message whose only field, tag 1, is a repeated list of SubscriptionOffer values,
 * and converts it to and from the wire format through the companion ADAPTER. Decoding collects
 * each tag-1 element into a list and keeps any other tag as raw unknown-field bytes. Encoding
 * writes the offers and then replays those bytes, so unrecognized data survives a decode and
 * re-encode. Equality and hashing cover both the offers and the unknown fields.
 */
package clientapi.subscriptions.v1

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

public class ListSubscriptionOffersResponse(
  offers: List<SubscriptionOffer> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ListSubscriptionOffersResponse, Nothing>(ADAPTER, unknownFields) {
  public val offers: List<SubscriptionOffer> = immutableCopyOf("offers", offers)

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ListSubscriptionOffersResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (offers != other.offers) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is computed once and cached in the base class's hashCode field, with zero meaning
    // not yet computed, so a message whose combined hash really is zero recomputes it on every
    // call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + offers.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty offers list is left out, so an empty response prints as
    // ListSubscriptionOffersResponse{}.
    if (offers.isNotEmpty()) result += """offers=$offers"""
    return result.joinToString(
      prefix = "ListSubscriptionOffersResponse{",
      separator = ", ",
      postfix = "}",
    )
  }

  public override fun newBuilder(): Nothing =
      throw UnsupportedOperationException("Builders are deprecated and only available in proto2 syntax!")

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ListSubscriptionOffersResponse> = object :
        ProtoAdapter<ListSubscriptionOffersResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ListSubscriptionOffersResponse::class, 
      "type.googleapis.com/clientapi.subscriptions.v1.ListSubscriptionOffersResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/subscriptions/v1/subscriptions.proto"
    ) {
      public override fun encodedSize(`value`: ListSubscriptionOffersResponse): Int {
        var size = value.unknownFields.size
        // The repeated adapter sizes each element with its own tag-1 key and length prefix; an
        // empty list adds nothing, so an empty response with no unknown fields has size 0.
        size += SubscriptionOffer.ADAPTER.asRepeated().encodedSizeWithTag(1, value.offers)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: ListSubscriptionOffersResponse) {
        SubscriptionOffer.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.offers)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the steps run in the opposite order
      // to the forward encode and still yield offers first and unknown fields last.
      public override fun encode(writer: ReverseProtoWriter, `value`: ListSubscriptionOffersResponse) {
        writer.writeBytes(value.unknownFields)
        SubscriptionOffer.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.offers)
      }

      public override fun decode(reader: ProtoReader): ListSubscriptionOffersResponse {
        val offers = mutableListOf<SubscriptionOffer>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 occurrence decodes one offer and appends it, so offers keep their wire
            // order and repeated tags accumulate rather than replace one another.
            1 -> offers.add(SubscriptionOffer.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ListSubscriptionOffersResponse(
          offers = offers,
          unknownFields = unknownFields
        )
      }

      // Each offer goes through SubscriptionOffer's own redaction, and the unknown fields are
      // dropped entirely.
      public override fun redact(`value`: ListSubscriptionOffersResponse): ListSubscriptionOffersResponse =
          ListSubscriptionOffersResponse(
        offers = value.offers.redactElements(SubscriptionOffer.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
