/*
 * Holds one business account as an immutable proto3 message: an optional User, two strings, a list
 * of post previews, and any unrecognized wire bytes kept as raw data. The companion ADAPTER
 * converts between this object and protobuf binary. decode builds an instance through the
 * constructor, while encodedSize and both encode methods read its fields back and skip a null
 * account and empty strings. A message is changed only by making a new one with copy, because
 * newBuilder always throws. equals and hashCode cover every field, unknownFields included.
 */
package clientapi.business.v1

import clientapi.common.v1.User
import clientapi.posts.v1.PostPreview
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * The OMIT_IDENTITY fields treat null and an empty string as absent, so those values are never
 * written. A decoded message that lacks them gets the same defaults, so absent and default cannot
 * be told apart.
 */
public class BusinessAccount(
  @field:WireField(
    tag = 1,
    adapter = "clientapi.common.v1.User#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val account: User? = null,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val category_id: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val description: String = "",
  post_previews: List<PostPreview> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<BusinessAccount, Nothing>(ADAPTER, unknownFields) {
  /**
   * The repeated field is declared in the body so that the constructor argument passes through
   * immutableCopyOf before it is stored.
   */
  @field:WireField(
    tag = 4,
    adapter = "clientapi.posts.v1.PostPreview#ADAPTER",
    schemaIndex = 3,
    label = WireField.Label.REPEATED
  )
  public val post_previews: List<PostPreview> = immutableCopyOf("post_previews", post_previews)

  /**
   * This always throws; derive a modified message with copy instead.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax. Use copy() instead. https://square.github.io/wire/wire_compiler/#do-not-generate-builders")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BusinessAccount) return false
    // Preserved unknown bytes count toward equality, so two messages with identical known fields
    // but different unknown data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (account != other.account) return false
    if (category_id != other.category_id) return false
    if (description != other.description) return false
    if (post_previews != other.post_previews) return false
    return true
  }

  public override fun hashCode(): Int {
    // hashCode is a cache field inherited from Message, where 0 means not yet computed. A message
    // whose hash really works out to 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (account?.hashCode() ?: 0)
      result = result * 37 + category_id.hashCode()
      result = result * 37 + description.hashCode()
      result = result * 37 + post_previews.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (account != null) result += """account=$account"""
    // Both strings are always listed, even when empty, and pass through sanitize. The account and
    // the preview list appear only when set.
    result += """category_id=${sanitize(category_id)}"""
    result += """description=${sanitize(description)}"""
    if (post_previews.isNotEmpty()) result += """post_previews=$post_previews"""
    return result.joinToString(prefix = "BusinessAccount{", separator = ", ", postfix = "}")
  }

  public fun copy(
    account: User? = this.account,
    category_id: String = this.category_id,
    description: String = this.description,
    post_previews: List<PostPreview> = this.post_previews,
    unknownFields: ByteString = this.unknownFields,
  ): BusinessAccount = BusinessAccount(account, category_id, description, post_previews,
      unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<BusinessAccount> = object : ProtoAdapter<BusinessAccount>(
      FieldEncoding.LENGTH_DELIMITED, 
      BusinessAccount::class, 
      "type.googleapis.com/clientapi.business.v1.BusinessAccount", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/business/v1/business.proto"
    ) {
      // Example: category_id "ab" adds one key byte (tag 2, length-delimited), one length byte and
      // two data bytes, 4 bytes in all. An empty preview list adds nothing.
      public override fun encodedSize(`value`: BusinessAccount): Int {
        var size = value.unknownFields.size
        if (value.account != null) size += User.ADAPTER.encodedSizeWithTag(1, value.account)
        if (value.category_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.category_id)
        if (value.description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.description)
        size += PostPreview.ADAPTER.asRepeated().encodedSizeWithTag(4, value.post_previews)
        return size
      }

      // Known fields go out in ascending tag order, followed by the preserved unknown bytes
      // unchanged.
      public override fun encode(writer: ProtoWriter, `value`: BusinessAccount) {
        if (value.account != null) User.ADAPTER.encodeWithTag(writer, 1, value.account)
        if (value.category_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.category_id)
        if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.description)
        PostPreview.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.post_previews)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so these steps run opposite to the
      // forward encode and produce the same byte sequence.
      public override fun encode(writer: ReverseProtoWriter, `value`: BusinessAccount) {
        writer.writeBytes(value.unknownFields)
        PostPreview.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.post_previews)
        if (value.description != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.description)
        if (value.category_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.category_id)
        if (value.account != null) User.ADAPTER.encodeWithTag(writer, 1, value.account)
      }

      public override fun decode(reader: ProtoReader): BusinessAccount {
        var account: User? = null
        var category_id: String = ""
        var description: String = ""
        val post_previews = mutableListOf<PostPreview>()
        // forEachTag visits every field and returns the bytes of those passed to readUnknownField.
        // For tags 1 to 3 the last occurrence wins, and each tag 4 appends one preview in wire
        // order.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> account = User.ADAPTER.decode(reader)
            2 -> category_id = ProtoAdapter.STRING.decode(reader)
            3 -> description = ProtoAdapter.STRING.decode(reader)
            4 -> post_previews.add(PostPreview.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return BusinessAccount(
          account = account,
          category_id = category_id,
          description = description,
          post_previews = post_previews,
          unknownFields = unknownFields
        )
      }

      // Nested messages are redacted through their own adapters and unknown bytes are dropped;
      // category_id and description are kept unchanged.
      public override fun redact(`value`: BusinessAccount): BusinessAccount = value.copy(
        account = value.account?.let(User.ADAPTER::redact),
        post_previews = value.post_previews.redactElements(PostPreview.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
