/*
 * Defines an immutable proto3 user message and the Wire adapter that converts it to and from
 * bytes. Values come from the constructor or from ADAPTER.decode. The adapter's encodedSize and
 * both encode methods must apply the same skip rules, so the size matches the bytes that are
 * written. Bytes for tags the decoder does not recognize are kept in unknownFields and written
 * back on encode. Nested avatar, badge and story badge values are handled by their own adapters.
 */
package clientapi.common.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * id, username and name are non-null and default to empty strings when absent from the input. uuid
 * and the nested messages stay null when absent, and the two flags default to false.
 */
class User(
  val id: String,
  val username: String,
  val name: String,
  val avatar: Avatar?,
  val kind: AccountKind,
  val badges: UserBadges?,
  val uuid: String?,
  val story_badge: UserStoryBadge?,
  val is_self: Boolean,
  val is_followed: Boolean,
  unknownFields: ByteString,
) : Message<User, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder for this message, so any call fails; new values must be made through the
   * constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is User) return false
    // Unknown field bytes count toward equality, so users decoded from payloads that differ only
    // in unrecognized tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (username != other.username) return false
    if (name != other.name) return false
    if (avatar != other.avatar) return false
    if (kind != other.kind) return false
    if (badges != other.badges) return false
    if (uuid != other.uuid) return false
    if (story_badge != other.story_badge) return false
    if (is_self != other.is_self) return false
    if (is_followed != other.is_followed) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed; a
    // result that is itself 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 and adds the next field's hash. For example, a running value of
      // 5 and an id hash of 2 give 5*37+2 = 187. Null fields add 0.
      result = result * 37 + id.hashCode()
      result = result * 37 + username.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + (avatar?.hashCode() ?: 0)
      result = result * 37 + kind.hashCode()
      result = result * 37 + (badges?.hashCode() ?: 0)
      result = result * 37 + (uuid?.hashCode() ?: 0)
      result = result * 37 + (story_badge?.hashCode() ?: 0)
      result = result * 37 + is_self.hashCode()
      result = result * 37 + is_followed.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // String fields pass through sanitize before printing. Null optional fields are left out,
    // while the other fields always appear.
    result += """id=${sanitize(id)}"""
    result += """username=${sanitize(username)}"""
    result += """name=${sanitize(name)}"""
    if (avatar != null) result += """avatar=$avatar"""
    result += """kind=$kind"""
    if (badges != null) result += """badges=$badges"""
    if (uuid != null) result += """uuid=${sanitize(uuid)}"""
    if (story_badge != null) result += """story_badge=$story_badge"""
    result += """is_self=$is_self"""
    result += """is_followed=$is_followed"""
    return result.joinToString(prefix = "User{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<User> = object : ProtoAdapter<User>(
      FieldEncoding.LENGTH_DELIMITED, 
      User::class, 
      "type.googleapis.com/clientapi.common.v1.User", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/common/v1/user.proto"
    ) {
      // Uses the same skip conditions as encode. Empty strings, false flags and the unspecified
      // kind are omitted, so counting them here would report more bytes than are written.
      override fun encodedSize(value: User): Int {
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.username != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.username)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.name)
        if (value.avatar != null) size += Avatar.ADAPTER.encodedSizeWithTag(4, value.avatar)
        if (value.kind != AccountKind.ACCOUNT_KIND_UNSPECIFIED) size += AccountKind.ADAPTER.encodedSizeWithTag(5, value.kind)
        if (value.badges != null) size += UserBadges.ADAPTER.encodedSizeWithTag(6, value.badges)
        // uuid and story_badge are passed without a null check here and in both encoders, so the
        // called adapter decides how a null value is handled.
        size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.uuid)
        size += UserStoryBadge.ADAPTER.encodedSizeWithTag(8, value.story_badge)
        if (value.is_self) size += ProtoAdapter.BOOL.encodedSizeWithTag(9, value.is_self)
        if (value.is_followed) size += ProtoAdapter.BOOL.encodedSizeWithTag(10, value.is_followed)
        return size
      }

      override fun encode(writer: ProtoWriter, value: User) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.username != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.username)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.avatar != null) Avatar.ADAPTER.encodeWithTag(writer, 4, value.avatar)
        if (value.kind != AccountKind.ACCOUNT_KIND_UNSPECIFIED) AccountKind.ADAPTER.encodeWithTag(writer, 5, value.kind)
        if (value.badges != null) UserBadges.ADAPTER.encodeWithTag(writer, 6, value.badges)
        ProtoAdapter.STRING.encodeWithTag(writer, 7, value.uuid)
        UserStoryBadge.ADAPTER.encodeWithTag(writer, 8, value.story_badge)
        if (value.is_self) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.is_self)
        if (value.is_followed) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.is_followed)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go from tag 10 down to 1 with
      // the unknown bytes first. The result has the same order as the forward encoder: tags 1 to
      // 10, then the unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: User) {
        writer.writeBytes(value.unknownFields)
        if (value.is_followed) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.is_followed)
        if (value.is_self) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.is_self)
        UserStoryBadge.ADAPTER.encodeWithTag(writer, 8, value.story_badge)
        ProtoAdapter.STRING.encodeWithTag(writer, 7, value.uuid)
        if (value.badges != null) UserBadges.ADAPTER.encodeWithTag(writer, 6, value.badges)
        if (value.kind != AccountKind.ACCOUNT_KIND_UNSPECIFIED) AccountKind.ADAPTER.encodeWithTag(writer, 5, value.kind)
        if (value.avatar != null) Avatar.ADAPTER.encodeWithTag(writer, 4, value.avatar)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.username != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.username)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      override fun decode(reader: ProtoReader): User {
        // Locals start at proto3 defaults, so any tag missing from the input leaves its field at
        // the zero value or null.
        var id: String = ""
        var username: String = ""
        var name: String = ""
        var avatar: Avatar? = null
        var kind: AccountKind = AccountKind.ACCOUNT_KIND_UNSPECIFIED
        var badges: UserBadges? = null
        var uuid: String? = null
        var story_badge: UserStoryBadge? = null
        var is_self: Boolean = false
        var is_followed: Boolean = false
        // forEachTag runs the block once per tag. It returns the bytes collected by
        // readUnknownField and addUnknownField, which become unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag appears more than once, the later value replaces the earlier one.
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> username = ProtoAdapter.STRING.decode(reader)
            3 -> name = ProtoAdapter.STRING.decode(reader)
            4 -> avatar = Avatar.ADAPTER.decode(reader)
            // If the enum number is not known to this adapter, kind stays unspecified. The number
            // is stored as an unknown varint under tag 5, so re-encoding still writes it out.
            5 -> try {
              kind = AccountKind.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            6 -> badges = UserBadges.ADAPTER.decode(reader)
            7 -> uuid = ProtoAdapter.STRING.decode(reader)
            8 -> story_badge = UserStoryBadge.ADAPTER.decode(reader)
            9 -> is_self = ProtoAdapter.BOOL.decode(reader)
            10 -> is_followed = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return User(
          id = id,
          username = username,
          name = name,
          avatar = avatar,
          kind = kind,
          badges = badges,
          uuid = uuid,
          story_badge = story_badge,
          is_self = is_self,
          is_followed = is_followed,
          unknownFields = unknownFields
        )
      }

      // Returns a copy in which each nested message passes through its own redact and the unknown
      // bytes are dropped; strings and flags are copied unchanged.
      override fun redact(value: User): User = User(
        id = value.id,
        username = value.username,
        name = value.name,
        avatar = value.avatar?.let(Avatar.ADAPTER::redact),
        kind = value.kind,
        badges = value.badges?.let(UserBadges.ADAPTER::redact),
        uuid = value.uuid,
        story_badge = value.story_badge?.let(UserStoryBadge.ADAPTER::redact),
        is_self = value.is_self,
        is_followed = value.is_followed,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
