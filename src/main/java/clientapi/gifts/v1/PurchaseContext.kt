/*
 * Holds at most one of three store-specific purchase contexts (app_store, google_play, tmcell) as
 * a protobuf message, with a ProtoAdapter that sizes, encodes, decodes and redacts it. Decoding
 * reads fields by tag into locals and then builds the message through the constructor, so the
 * at-most-one rule in init also applies to decoded bytes. Equality, hashing and both encoders
 * include the unknown fields, so bytes from tags this type does not know survive a decode-encode
 * round trip; redaction drops them.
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

public class PurchaseContext(
    public val app_store: ApplePurchaseContext? = null,
    public val google_play: GooglePurchaseContext? = null,
    public val tmcell: TmcellPurchaseContext? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PurchaseContext, Nothing>(ADAPTER, unknownFields) {
  init {
    // The three fields act as a oneof: a payload carrying both tag 1 and tag 2, for example, makes
    // decode fail here with IllegalArgumentException instead of keeping the last one.
    require(1 >= countNonNull(app_store, google_play, tmcell)) {
      "At most one of app_store, google_play, tmcell may be non-null"
    }
  }

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so a copy must be made by calling the constructor with the fields changed.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PurchaseContext) return false
    // Unknown fields take part in equality, so two contexts with the same store value but
    // different unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (app_store != other.app_store) return false
    if (google_play != other.google_play) return false
    if (tmcell != other.tmcell) return false
    return true
  }

  public override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, with 0 meaning not yet computed; a
    // null field adds 0 through Kotlin's nullable hashCode.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + app_store.hashCode()
      result = result * 37 + google_play.hashCode()
      result = result * 37 + tmcell.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Only non-null fields are printed, so an empty context prints as PurchaseContext{}.
    if (app_store != null) result += """app_store=$app_store"""
    if (google_play != null) result += """google_play=$google_play"""
    if (tmcell != null) result += """tmcell=$tmcell"""
    return result.joinToString(prefix = "PurchaseContext{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PurchaseContext> = object :
        ProtoAdapter<PurchaseContext>(
      FieldEncoding.LENGTH_DELIMITED, 
      PurchaseContext::class, 
      "type.googleapis.com/clientapi.gifts.v1.PurchaseContext", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      public override fun encodedSize(`value`: PurchaseContext): Int {
        // Wire adds 0 for a null field, so the size counts at most one store context plus the
        // unknown bytes.
        var size = value.unknownFields.size
        size += ApplePurchaseContext.ADAPTER.encodedSizeWithTag(1, value.app_store)
        size += GooglePurchaseContext.ADAPTER.encodedSizeWithTag(2, value.google_play)
        size += TmcellPurchaseContext.ADAPTER.encodedSizeWithTag(3, value.tmcell)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PurchaseContext): Unit {
        ApplePurchaseContext.ADAPTER.encodeWithTag(writer, 1, value.app_store)
        GooglePurchaseContext.ADAPTER.encodeWithTag(writer, 2, value.google_play)
        TmcellPurchaseContext.ADAPTER.encodeWithTag(writer, 3, value.tmcell)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go in reverse order to produce
      // the same bytes as the forward encoder: tags 1, 2, 3, then unknown fields.
      public override fun encode(writer: ReverseProtoWriter, `value`: PurchaseContext): Unit {
        writer.writeBytes(value.unknownFields)
        TmcellPurchaseContext.ADAPTER.encodeWithTag(writer, 3, value.tmcell)
        GooglePurchaseContext.ADAPTER.encodeWithTag(writer, 2, value.google_play)
        ApplePurchaseContext.ADAPTER.encodeWithTag(writer, 1, value.app_store)
      }

      public override fun decode(reader: ProtoReader): PurchaseContext {
        var app_store: ApplePurchaseContext? = null
        var google_play: GooglePurchaseContext? = null
        var tmcell: TmcellPurchaseContext? = null
        // Tags not handled below are kept by readUnknownField and returned here as unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> app_store = ApplePurchaseContext.ADAPTER.decode(reader)
            2 -> google_play = GooglePurchaseContext.ADAPTER.decode(reader)
            3 -> tmcell = TmcellPurchaseContext.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PurchaseContext(
          app_store = app_store,
          google_play = google_play,
          tmcell = tmcell,
          unknownFields = unknownFields
        )
      }

      // Redaction goes into whichever store context is set and drops unknown fields, so no
      // unredacted bytes are carried along.
      public override fun redact(`value`: PurchaseContext): PurchaseContext = PurchaseContext(
        app_store = value.app_store?.let(ApplePurchaseContext.ADAPTER::redact),
        google_play = value.google_play?.let(GooglePurchaseContext.ADAPTER::redact),
        tmcell = value.tmcell?.let(TmcellPurchaseContext.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
