package org.thoughtcrime.securesms.recipients

import android.content.Context
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.database.RecipientTable
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.RecipientRecord
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.profiles.ProfileName
import org.whispersystems.signalservice.api.push.ServiceId
import java.util.Optional

/**
 * A person or group the app can talk to, as stored in the recipient table at the time it was
 * resolved (stands in for the missing host class).
 */
class Recipient private constructor(private val record: RecipientRecord) {

  val id: RecipientId get() = record.id

  val serviceId: Optional<ServiceId> get() = Optional.ofNullable(record.serviceId)

  val e164: Optional<String> get() = Optional.ofNullable(record.e164)

  val isGroup: Boolean get() = record.groupId != null

  val isSelf: Boolean
    get() {
      val account = SignalStore.account()
      val aci = account.aci
      return (aci != null && record.serviceId == aci) || (record.e164 != null && record.e164 == account.e164)
    }

  val isRegistered: Boolean get() = record.registered == RecipientTable.RegisteredState.REGISTERED_ID

  val isUnregistered: Boolean get() = record.registered == RecipientTable.RegisteredState.NOT_REGISTERED_ID

  val isProfileSharing: Boolean get() = record.isProfileSharing

  /** The media id of the profile avatar, if any. */
  val profileAvatar: String? get() = record.profileAvatar

  val profileKey: String? get() = record.profileKey

  val profileName: ProfileName get() = record.profileName

  val username: Optional<String> get() = Optional.ofNullable(record.username)

  val lastProfileFetchTime: Long get() = record.lastProfileFetch

  fun hasServiceId(): Boolean = record.serviceId != null

  /** The name shown for the recipient: the contact's, else the profile's, the username, the phone number. */
  fun getDisplayName(context: Context): String =
    listOf(record.systemProfileName.toString(), record.profileName.toString(), record.username.orEmpty(), record.e164.orEmpty())
      .firstOrNull { it.isNotBlank() } ?: context.getString(R.string.ConversationActivity_unknown_host)

  val hasServiceId: Boolean get() = hasServiceId()

  fun requireE164(): String = record.e164 ?: throw IllegalStateException("Recipient $id has no phone number")

  override fun equals(other: Any?): Boolean = other is Recipient && other.record == record

  override fun hashCode(): Int = record.hashCode()

  companion object {

    /** The recipient as stored now. */
    @JvmStatic
    fun resolved(id: RecipientId): Recipient = Recipient(SignalDatabase.recipients.getRecord(id))

    @JvmStatic
    fun resolvedList(ids: Collection<RecipientId>): List<Recipient> = ids.map(::resolved)

    /** The recipient whose changes can be picked up with [LiveRecipient.refresh]. */
    @JvmStatic
    fun live(id: RecipientId): LiveRecipient = LiveRecipientCache.get(id)

    /** This account's own recipient, by its ACI (or its phone number before it has one). */
    @JvmStatic
    fun self(): Recipient {
      val account = SignalStore.account()
      val aci = account.aci
      val e164 = account.e164
      val id = when {
        aci != null -> SignalDatabase.recipients.getOrInsertFromServiceId(aci).also { id ->
          if (e164 != null && SignalDatabase.recipients.getByE164(e164).isEmpty) SignalDatabase.recipients.setE164(id, e164)
        }
        e164 != null -> SignalDatabase.recipients.getOrInsertFromE164(e164)
        else -> throw IllegalStateException("No local account")
      }
      return resolved(id)
    }

    /** The recipient with this service id or phone number, made if it is new. */
    @JvmStatic
    fun external(context: Context, identifier: String): Recipient = resolved(RecipientId.fromSidOrE164(identifier))
  }
}
