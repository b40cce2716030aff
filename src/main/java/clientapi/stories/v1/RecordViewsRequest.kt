/*
 * Models a request that reports a batch of view records, each an Item naming a segment and its
 * author, two millisecond timestamps and a hidden flag, and provides Wire adapters for both the
 * outer list and each Item. The outer ADAPTER writes every Item as a repeated tag-1 nested message
 * and delegates its bytes to Item.ADAPTER. Item.ADAPTER's encodedSize has to agree byte for byte
 * with its encode so that length prefixes come out right. Item follows proto3 rules: fields equal
 * to their defaults are skipped when sizing and writing, and they come back as those defaults on
 * decode, so a round trip yields an equal Item. Unrecognised tags at either level are kept in
 * unknownFields and re-emitted after the known fields.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Both parameters may be omitted, which gives an empty request whose encoded form is zero bytes.
 */
public class RecordViewsRequest(
  items: List<RecordViewsRequest.Item> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RecordViewsRequest, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "clientapi.stories.v1.RecordViewsRequest${'$'}Item#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  /**
   * The list is copied into an unmodifiable list, so the caller may reuse its own list afterwards.
   */
  public val items: List<RecordViewsRequest.Item> = immutableCopyOf("items", items)

  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RecordViewsRequest) return false
    if (unknownFields != other.unknownFields) return false
    // List equality compares items pairwise in order using Item.equals, so the same views in
    // another order make a different request.
    if (items != other.items) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // With empty unknownFields the result is unknownFields.hashCode() times 37 plus the list
      // hash. A result of 0 is recomputed on each call, since 0 marks a hash that is not cached.
      result = result * 37 + items.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (items.isNotEmpty()) result += "items=$items"
    return result.joinToString(prefix = "RecordViewsRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RecordViewsRequest> = object :
        ProtoAdapter<RecordViewsRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      RecordViewsRequest::class, 
      "type.googleapis.com/clientapi.stories.v1.RecordViewsRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: RecordViewsRequest): Int {
        var size = value.unknownFields.size
        // asRepeated on a message adapter writes one tag-1 record per Item rather than packing
        // them, so two Items cost two keys and two length prefixes.
        size += Item.ADAPTER.asRepeated().encodedSizeWithTag(1, value.items)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RecordViewsRequest) {
        Item.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
        writer.writeBytes(value.unknownFields)
      }

      // Writing unknownFields first into the back-to-front buffer puts them after the items,
      // matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: RecordViewsRequest) {
        writer.writeBytes(value.unknownFields)
        Item.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
      }

      override fun decode(reader: ProtoReader): RecordViewsRequest {
        val items = mutableListOf<RecordViewsRequest.Item>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Every occurrence of tag 1 appends one Item, so items spread through the stream are
            // all collected in order.
            1 -> items.add(Item.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return RecordViewsRequest(
          items = items,
          unknownFields = unknownFields
        )
      }

      // redactElements calls Item.ADAPTER.redact on each element, and since Item's redact keeps
      // every field, only unknown bytes are removed.
      override fun redact(value: RecordViewsRequest): RecordViewsRequest = RecordViewsRequest(
        items = value.items.redactElements(Item.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }

  /**
   * One view record, whose proto3 defaults ("" for the IDs, 0 for the timestamps, false for
   * hidden) also stand for a field absent from the wire.
   */
  public class Item(
    @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
    )
    public val segment_id: String = "",
    @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
    )
    public val author_id: String = "",
    @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
    )
    public val segment_published_at_unix_ms: Long = 0L,
    @field:WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
    )
    public val viewed_at_unix_ms: Long = 0L,
    @field:WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    )
    public val hidden: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY,
  ) : Message<RecordViewsRequest.Item, Nothing>(ADAPTER, unknownFields) {
    /**
     * Item has no builder either, and calling this throws AssertionError.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is Item) return false
      // Unknown bytes count toward equality, so an Item decoded from input with extra tags differs
      // from one built with the same field values.
      if (unknownFields != other.unknownFields) return false
      if (segment_id != other.segment_id) return false
      if (author_id != other.author_id) return false
      if (segment_published_at_unix_ms != other.segment_published_at_unix_ms) return false
      if (viewed_at_unix_ms != other.viewed_at_unix_ms) return false
      if (hidden != other.hidden) return false
      return true
    }

    override fun hashCode(): Int {
      var result = super.hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + segment_id.hashCode()
        result = result * 37 + author_id.hashCode()
        // Long.hashCode folds the high and low 32 bits together, so timestamps that differ only in
        // their upper bits still change the hash.
        result = result * 37 + segment_published_at_unix_ms.hashCode()
        result = result * 37 + viewed_at_unix_ms.hashCode()
        result = result * 37 + hidden.hashCode()
        super.hashCode = result
      }
      return result
    }

    override fun toString(): String {
      val result = mutableListOf<String>()
      // The ID strings pass through sanitize while the numbers and the flag print as they are.
      // Every field is listed even at its default, unlike the outer toString, which omits an empty
      // list.
      result += """segment_id=${sanitize(segment_id)}"""
      result += """author_id=${sanitize(author_id)}"""
      result += """segment_published_at_unix_ms=$segment_published_at_unix_ms"""
      result += """viewed_at_unix_ms=$viewed_at_unix_ms"""
      result += """hidden=$hidden"""
      return result.joinToString(prefix = "Item{", separator = ", ", postfix = "}")
    }

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<Item> = object : ProtoAdapter<Item>(
        FieldEncoding.LENGTH_DELIMITED, 
        RecordViewsRequest.Item::class, 
        "type.googleapis.com/clientapi.stories.v1.RecordViewsRequest.Item", 
        Syntax.PROTO_3, 
        null, 
        "clientapi/stories/v1/stories.proto"
      ) {
        override fun encodedSize(value: RecordViewsRequest.Item): Int {
          var size = value.unknownFields.size
          // For example, segment_id "abc" adds 1 key byte, 1 length byte and 3 data bytes, 5 in
          // all, while an empty ID adds nothing.
          if (value.segment_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.segment_id)
          if (value.author_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.author_id)
          // INT64 uses varints, so 1_000_000_000_000 (40 bits) takes 6 bytes plus a 1-byte key,
          // while any negative value takes 10 plus the key.
          if (value.segment_published_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.segment_published_at_unix_ms)
          if (value.viewed_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.viewed_at_unix_ms)
          if (value.hidden != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.hidden)
          return size
        }

        override fun encode(writer: ProtoWriter, value: RecordViewsRequest.Item) {
          // These skip conditions mirror the ones in encodedSize, so the declared size matches the
          // bytes actually written.
          if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.segment_id)
          if (value.author_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.author_id)
          if (value.segment_published_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.segment_published_at_unix_ms)
          if (value.viewed_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.viewed_at_unix_ms)
          if (value.hidden != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.hidden)
          writer.writeBytes(value.unknownFields)
        }

        // Fields are written in descending tag order because this writer prepends. The finished
        // bytes therefore run from tag 1 to tag 5 and then unknownFields, the same layout as the
        // forward encode.
        override fun encode(writer: ReverseProtoWriter, value: RecordViewsRequest.Item) {
          writer.writeBytes(value.unknownFields)
          if (value.hidden != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.hidden)
          if (value.viewed_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.viewed_at_unix_ms)
          if (value.segment_published_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.segment_published_at_unix_ms)
          if (value.author_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.author_id)
          if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.segment_id)
        }

        override fun decode(reader: ProtoReader): RecordViewsRequest.Item {
          // Each local starts at its proto3 default, so a tag missing from the input leaves that
          // default in the Item.
          var segment_id: String = ""
          var author_id: String = ""
          var segment_published_at_unix_ms: Long = 0L
          var viewed_at_unix_ms: Long = 0L
          var hidden: Boolean = false
          val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              // A tag seen more than once is assigned again, so the last value read wins.
              1 -> segment_id = ProtoAdapter.STRING.decode(reader)
              2 -> author_id = ProtoAdapter.STRING.decode(reader)
              3 -> segment_published_at_unix_ms = ProtoAdapter.INT64.decode(reader)
              4 -> viewed_at_unix_ms = ProtoAdapter.INT64.decode(reader)
              5 -> hidden = ProtoAdapter.BOOL.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return Item(
            segment_id = segment_id,
            author_id = author_id,
            segment_published_at_unix_ms = segment_published_at_unix_ms,
            viewed_at_unix_ms = viewed_at_unix_ms,
            hidden = hidden,
            unknownFields = unknownFields
          )
        }

        // No Item field is marked redacted, so redact copies all five fields and only drops
        // unknownFields.
        override fun redact(value: RecordViewsRequest.Item): RecordViewsRequest.Item = Item(
          segment_id = value.segment_id,
          author_id = value.author_id,
          segment_published_at_unix_ms = value.segment_published_at_unix_ms,
          viewed_at_unix_ms = value.viewed_at_unix_ms,
          hidden = value.hidden,
          unknownFields = ByteString.EMPTY
        )
      }

      /**
       * Fixes the Java serialization version of Item.
       */
      private const val serialVersionUID: Long = 0L
    }
  }
}
