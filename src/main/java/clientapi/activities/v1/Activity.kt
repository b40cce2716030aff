/*
 * Defines an immutable proto3 message for one activity and its Wire ProtoAdapter, which converts
 * it to and from the protobuf wire format. The constructor takes every field and keeps an
 * immutable copy of the relation list. Equals, hashCode, toString and copy work on those values
 * plus any unknown-field bytes carried over from decoding. The adapter's size, forward-encode and
 * reverse-encode methods must stay in step field by field, each skipping fields at their proto3
 * default. Decode rebuilds an instance from tagged fields and keeps unrecognised data so it is
 * written back out.
 */
package clientapi.activities.v1

import clientapi.common.v1.User
import clientapi.posts.v1.PostPreview
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import java.time.Instant
import okio.ByteString

/**
 * An activity by [actor] on a target identified by [target_type] and [target_id].
 */
public class Activity(
  public val id: String,
  public val actor: User? = null,
  public val type: ActivityType = ActivityType.ACTIVITY_TYPE_UNSPECIFIED,
  public val target_type: TargetType = TargetType.TARGET_TYPE_UNSPECIFIED,
  public val target_id: String,
  /**
   * Relation type flags
   */
  relation_types: List<RelationType> = emptyList(),
  public val created_at: Instant? = null,
  /**
   * Guest view type for this item
   */
  public val view_type: GuestViewType = GuestViewType.GUEST_VIEW_TYPE_UNSPECIFIED,
  /**
   * Unlock price info
   */
  public val unlock_price: UnlockPrice? = null,
  /**
   * Whether this item is unlocked
   */
  public val is_unlocked: Boolean = false,
  /**
   * Optional expiry time
   */
  public val expires_at: Instant? = null,
  /**
   * Optional post preview
   */
  public val post_preview: PostPreview? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Activity, Nothing>(ADAPTER, unknownFields) {
  /**
   * Relation type flags
   */
  public val relation_types: List<RelationType> = immutableCopyOf("relation_types", relation_types)

  /**
   * Hidden from Kotlin callers and throws if reached, since the message has no builder type (the
   * Nothing parameter); make changed instances with copy instead.
   */
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError()

  /**
   * Compares unknown-field bytes first and then each declared field, so two activities with the
   * same known fields but different unrecognised bytes are unequal, and relation_types must match
   * in order as well as content.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Activity) return false
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (actor != other.actor) return false
    if (type != other.type) return false
    if (target_type != other.target_type) return false
    if (target_id != other.target_id) return false
    if (relation_types != other.relation_types) return false
    if (created_at != other.created_at) return false
    if (view_type != other.view_type) return false
    if (unlock_price != other.unlock_price) return false
    if (is_unlocked != other.is_unlocked) return false
    if (expires_at != other.expires_at) return false
    if (post_preview != other.post_preview) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, with 0 meaning not yet computed, so a hash
   * that really comes out as 0 is recomputed on every call. Each field folds in as result * 37 +
   * its hash, starting from the unknown-field hash, and a null nested value counts as 0; a field
   * added to equals needs adding here too.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + id.hashCode()
      result = result * 37 + (actor?.hashCode() ?: 0)
      result = result * 37 + type.hashCode()
      result = result * 37 + target_type.hashCode()
      result = result * 37 + target_id.hashCode()
      result = result * 37 + relation_types.hashCode()
      result = result * 37 + (created_at?.hashCode() ?: 0)
      result = result * 37 + view_type.hashCode()
      result = result * 37 + (unlock_price?.hashCode() ?: 0)
      result = result * 37 + is_unlocked.hashCode()
      result = result * 37 + (expires_at?.hashCode() ?: 0)
      result = result * 37 + (post_preview?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Always lists id, type, target_type, target_id, view_type and is_unlocked, but leaves out null
   * fields, an empty relation list and unknown bytes; e.g. only id a and target_id t set prints
   * Activity{id=a, type=ACTIVITY_TYPE_UNSPECIFIED, target_type=TARGET_TYPE_UNSPECIFIED,
   * target_id=t, view_type=GUEST_VIEW_TYPE_UNSPECIFIED, is_unlocked=false}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """id=${sanitize(id)}"""
    if (actor != null) result += """actor=$actor"""
    result += """type=$type"""
    result += """target_type=$target_type"""
    result += """target_id=${sanitize(target_id)}"""
    if (relation_types.isNotEmpty()) result += """relation_types=$relation_types"""
    if (created_at != null) result += """created_at=$created_at"""
    result += """view_type=$view_type"""
    if (unlock_price != null) result += """unlock_price=$unlock_price"""
    result += """is_unlocked=$is_unlocked"""
    if (expires_at != null) result += """expires_at=$expires_at"""
    if (post_preview != null) result += """post_preview=$post_preview"""
    return result.joinToString(prefix = "Activity{", separator = ", ", postfix = "}")
  }

  /**
   * Builds a new instance with any subset of fields replaced; the relation list goes back through
   * the constructor and so is copied into a fresh immutable list.
   */
  public fun copy(
    id: String = this.id,
    actor: User? = this.actor,
    type: ActivityType = this.type,
    target_type: TargetType = this.target_type,
    target_id: String = this.target_id,
    relation_types: List<RelationType> = this.relation_types,
    created_at: Instant? = this.created_at,
    view_type: GuestViewType = this.view_type,
    unlock_price: UnlockPrice? = this.unlock_price,
    is_unlocked: Boolean = this.is_unlocked,
    expires_at: Instant? = this.expires_at,
    post_preview: PostPreview? = this.post_preview,
    unknownFields: ByteString = this.unknownFields,
  ): Activity = Activity(id, actor, type, target_type, target_id, relation_types, created_at,
      view_type, unlock_price, is_unlocked, expires_at, post_preview, unknownFields)

  public companion object {
    // One shared adapter, exposed to Java as a static field, used by the Message base class and by
    // messages that nest Activity; its arguments give length-delimited encoding, the type URL,
    // proto3 syntax, no identity value and the .proto source path.
    @JvmField
    public val ADAPTER: ProtoAdapter<Activity> = object : ProtoAdapter<Activity>(
      FieldEncoding.LENGTH_DELIMITED, 
      Activity::class, 
      "type.googleapis.com/clientapi.activities.v1.Activity", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/activities/v1/activities.proto"
    ) {
      // Must return exactly the byte count encode writes, because an enclosing message uses it as
      // this message's length prefix. For example id "abc" adds 5 bytes (one key byte, one length
      // byte, three characters) and is_unlocked true adds 2, while fields at their default add
      // nothing.
      public override fun encodedSize(`value`: Activity): Int {
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.actor != null) size += User.ADAPTER.encodedSizeWithTag(2, value.actor)
        if (value.type != ActivityType.ACTIVITY_TYPE_UNSPECIFIED) size +=
            ActivityType.ADAPTER.encodedSizeWithTag(3, value.type)
        if (value.target_type != TargetType.TARGET_TYPE_UNSPECIFIED) size +=
            TargetType.ADAPTER.encodedSizeWithTag(4, value.target_type)
        if (value.target_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.target_id)
        // The repeated adapter adds one tagged entry per element, so an empty list contributes 0
        // bytes.
        size += RelationType.ADAPTER.asRepeated().encodedSizeWithTag(6, value.relation_types)
        if (value.created_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(7, value.created_at)
        if (value.view_type != GuestViewType.GUEST_VIEW_TYPE_UNSPECIFIED) size +=
            GuestViewType.ADAPTER.encodedSizeWithTag(8, value.view_type)
        if (value.unlock_price != null) size += UnlockPrice.ADAPTER.encodedSizeWithTag(9,
            value.unlock_price)
        if (value.is_unlocked != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(10,
            value.is_unlocked)
        if (value.expires_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(11,
            value.expires_at)
        if (value.post_preview != null) size += PostPreview.ADAPTER.encodedSizeWithTag(12,
            value.post_preview)
        return size
      }

      // Writes fields in ascending tag order; the skip conditions mirror encodedSize, so defaults
      // (empty string, UNSPECIFIED enums, false, null) are never written and read back as the same
      // defaults.
      public override fun encode(writer: ProtoWriter, `value`: Activity) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.actor != null) User.ADAPTER.encodeWithTag(writer, 2, value.actor)
        if (value.type != ActivityType.ACTIVITY_TYPE_UNSPECIFIED) ActivityType.ADAPTER.encodeWithTag(writer,
            3, value.type)
        if (value.target_type != TargetType.TARGET_TYPE_UNSPECIFIED) TargetType.ADAPTER.encodeWithTag(writer,
            4, value.target_type)
        if (value.target_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.target_id)
        RelationType.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.relation_types)
        if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 7,
            value.created_at)
        if (value.view_type != GuestViewType.GUEST_VIEW_TYPE_UNSPECIFIED)
            GuestViewType.ADAPTER.encodeWithTag(writer, 8, value.view_type)
        if (value.unlock_price != null) UnlockPrice.ADAPTER.encodeWithTag(writer, 9,
            value.unlock_price)
        if (value.is_unlocked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 10,
            value.is_unlocked)
        if (value.expires_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 11,
            value.expires_at)
        if (value.post_preview != null) PostPreview.ADAPTER.encodeWithTag(writer, 12,
            value.post_preview)
        // Unknown bytes go last, including enum numbers decode did not recognise, so they survive
        // a round trip, though after the known fields.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so it takes unknown bytes first and then
      // tags 12 down to 1; the finished bytes read in the same order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: Activity) {
        writer.writeBytes(value.unknownFields)
        if (value.post_preview != null) PostPreview.ADAPTER.encodeWithTag(writer, 12,
            value.post_preview)
        if (value.expires_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 11,
            value.expires_at)
        if (value.is_unlocked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 10,
            value.is_unlocked)
        if (value.unlock_price != null) UnlockPrice.ADAPTER.encodeWithTag(writer, 9,
            value.unlock_price)
        if (value.view_type != GuestViewType.GUEST_VIEW_TYPE_UNSPECIFIED)
            GuestViewType.ADAPTER.encodeWithTag(writer, 8, value.view_type)
        if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 7,
            value.created_at)
        RelationType.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.relation_types)
        if (value.target_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.target_id)
        if (value.target_type != TargetType.TARGET_TYPE_UNSPECIFIED) TargetType.ADAPTER.encodeWithTag(writer,
            4, value.target_type)
        if (value.type != ActivityType.ACTIVITY_TYPE_UNSPECIFIED) ActivityType.ADAPTER.encodeWithTag(writer,
            3, value.type)
        if (value.actor != null) User.ADAPTER.encodeWithTag(writer, 2, value.actor)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      // Starts every local at its proto3 default so absent tags give default values, then reads
      // tags in stream order; a field seen twice keeps the later value, except relation_types,
      // which gathers every occurrence. forEachTag returns the bytes of tags handled by
      // readUnknownField or addUnknownField.
      public override fun decode(reader: ProtoReader): Activity {
        var id: String = ""
        var actor: User? = null
        var type: ActivityType = ActivityType.ACTIVITY_TYPE_UNSPECIFIED
        var target_type: TargetType = TargetType.TARGET_TYPE_UNSPECIFIED
        var target_id: String = ""
        val relation_types = mutableListOf<RelationType>()
        var created_at: Instant? = null
        var view_type: GuestViewType = GuestViewType.GUEST_VIEW_TYPE_UNSPECIFIED
        var unlock_price: UnlockPrice? = null
        var is_unlocked: Boolean = false
        var expires_at: Instant? = null
        var post_preview: PostPreview? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> actor = User.ADAPTER.decode(reader)
            // An enum number this code does not know leaves type at its default and is kept as a
            // varint unknown field, so re-encoding preserves it; tags 4, 6 and 8 do the same.
            3 -> try {
              type = ActivityType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> try {
              target_type = TargetType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> target_id = ProtoAdapter.STRING.decode(reader)
            6 -> try {
              // Adds decoded values to relation_types rather than replacing the list.
              RelationType.ADAPTER.tryDecode(reader, relation_types)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            7 -> created_at = ProtoAdapter.INSTANT.decode(reader)
            8 -> try {
              view_type = GuestViewType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            9 -> unlock_price = UnlockPrice.ADAPTER.decode(reader)
            10 -> is_unlocked = ProtoAdapter.BOOL.decode(reader)
            11 -> expires_at = ProtoAdapter.INSTANT.decode(reader)
            12 -> post_preview = PostPreview.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // A missing id or target_id arrives as an empty string, not null, since those locals start
        // as "".
        return Activity(
          id = id,
          actor = actor,
          type = type,
          target_type = target_type,
          target_id = target_id,
          relation_types = relation_types,
          created_at = created_at,
          view_type = view_type,
          unlock_price = unlock_price,
          is_unlocked = is_unlocked,
          expires_at = expires_at,
          post_preview = post_preview,
          unknownFields = unknownFields
        )
      }

      // Redacts only the nested messages through their own adapters and drops unknown bytes; ids,
      // enums, timestamps and is_unlocked are kept as they are.
      public override fun redact(`value`: Activity): Activity = value.copy(
        actor = value.actor?.let(User.ADAPTER::redact),
        unlock_price = value.unlock_price?.let(UnlockPrice.ADAPTER::redact),
        post_preview = value.post_preview?.let(PostPreview.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed version id for Java serialization of the message.
    private const val serialVersionUID: Long = 0L
  }
}
