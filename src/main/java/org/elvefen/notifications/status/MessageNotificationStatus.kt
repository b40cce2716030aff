/*
 * Captures whether message notifications can reach the user by checking Play Services availability
 * and four on-device switches, each reduced to a three-valued NotificationAvailability. read
 * builds the snapshot and turns any check that throws into UNKNOWN. The derived properties merge
 * only the four switches, leaving out Play Services, into an overall verdict, a block reason, a
 * banner decision and the settings screen to open. userProperties, eventParams and fingerprint
 * turn the same values into strings for analytics and change detection.
 */
package org.elvefen.notifications.status

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.notifications.NotificationChannels
import androidx.core.app.NotificationManagerCompat

data class MessageNotificationStatus(
  val fcmSupported: NotificationAvailability,
  val systemEnabled: NotificationAvailability,
  val channelEnabled: NotificationAvailability,
  val groupEnabled: NotificationAvailability,
  val appSettingEnabled: NotificationAvailability
) {
  /**
   * DISABLED outranks UNKNOWN, which outranks ENABLED. Missing Play Services still gives ENABLED
   * when all four switches are on, because fcmSupported is not part of this check.
   */
  val messagesEnabled: NotificationAvailability
    get() = combine(systemEnabled, channelEnabled, groupEnabled, appSettingEnabled)

  val needsBanner: Boolean
    get() = messagesEnabled == NotificationAvailability.DISABLED

  /**
   * A Play Services result of UNKNOWN or DISABLED never makes the banner persistent, even when
   * notifications are off.
   */
  val requiresPersistentBanner: Boolean
    get() = fcmSupported == NotificationAvailability.ENABLED && needsBanner

  val blockReason: String
    get() {
      // Channel and group count as a single blocker. With only those two disabled the reason is
      // "channel_group", while system plus channel disabled gives "multiple".
      val blockers = listOfNotNull(
        "system_permission".takeIf { systemEnabled == NotificationAvailability.DISABLED },
        "channel_group".takeIf {
          channelEnabled == NotificationAvailability.DISABLED || groupEnabled == NotificationAvailability.DISABLED
        },
        "app_setting".takeIf { appSettingEnabled == NotificationAvailability.DISABLED }
      )
      return when {
        blockers.size > 1 -> "multiple"
        blockers.isNotEmpty() -> blockers.single()
        // This is reached only when no switch is DISABLED, so UNKNOWN here means at least one
        // check threw.
        messagesEnabled == NotificationAvailability.UNKNOWN -> "unknown"
        else -> "none"
      }
    }

  /**
   * The branches are checked in order, so an UNKNOWN or disabled channel group sends the user to
   * SYSTEM rather than CHANNEL. IN_APP is chosen whenever the first three switches are ENABLED,
   * whatever appSettingEnabled holds.
   */
  val settingsTarget: SettingsTarget
    get() = when {
      systemEnabled != NotificationAvailability.ENABLED -> SettingsTarget.SYSTEM
      groupEnabled != NotificationAvailability.ENABLED -> SettingsTarget.SYSTEM
      channelEnabled != NotificationAvailability.ENABLED -> SettingsTarget.CHANNEL
      else -> SettingsTarget.IN_APP
    }

  /**
   * linkedMapOf keeps the entries in insertion order.
   */
  fun userProperties(): Map<String, String> = linkedMapOf(
    "fcm_supported" to fcmSupported.wireValue,
    "msg_notifs_enabled" to messagesEnabled.wireValue,
    "msg_notifs_block_reason" to blockReason
  )

  /**
   * The right-hand entries are appended after the user properties, and none of their keys overlap.
   */
  fun eventParams(): Map<String, Any> = userProperties() + mapOf(
    "schema_version" to 1L,
    "system_enabled" to systemEnabled.wireValue,
    "channel_enabled" to channelEnabled.wireValue,
    "group_enabled" to groupEnabled.wireValue,
    "app_setting_enabled" to appSettingEnabled.wireValue
  )

  /**
   * Only the five stored values are joined here. The derived fields follow from them, so any
   * change in state changes this string.
   */
  internal fun fingerprint(): String = listOf(
    "1", fcmSupported.wireValue, systemEnabled.wireValue, channelEnabled.wireValue, groupEnabled.wireValue, appSettingEnabled.wireValue
  ).joinToString("|")

  enum class SettingsTarget(val wireValue: String) {
    SYSTEM("system_settings"),
    CHANNEL("channel_settings"),
    IN_APP("app_settings")
  }

  companion object {
    private const val TAG = "MessageNotificationStatus"

    @JvmStatic
    fun read(context: Context): MessageNotificationStatus {
      // A failed Play Services check becomes UNKNOWN instead of aborting the whole read.
      val fcm = try {
        fromPlayServicesResult(
          GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        )
      } catch (e: Exception) {
        Log.w(TAG, "Unable to check Play Services", e)
        NotificationAvailability.UNKNOWN
      }

      return MessageNotificationStatus(
        fcmSupported = fcm,
        systemEnabled = probe { NotificationManagerCompat.from(context).areNotificationsEnabled() },
        channelEnabled = probe { NotificationChannels.isMessageChannelEnabled(context) },
        groupEnabled = probe { NotificationChannels.isMessagesChannelGroupEnabled(context) },
        appSettingEnabled = probe { SignalStore.settings().isMessageNotificationsEnabled }
      )
    }

    /**
     * Any result code not listed here maps to UNKNOWN rather than DISABLED.
     */
    internal fun fromPlayServicesResult(result: Int): NotificationAvailability = when (result) {
      ConnectionResult.SUCCESS -> NotificationAvailability.ENABLED

      ConnectionResult.SERVICE_MISSING,
      ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
      ConnectionResult.SERVICE_DISABLED,
      ConnectionResult.SERVICE_INVALID,
      ConnectionResult.API_UNAVAILABLE,
      ConnectionResult.SERVICE_MISSING_PERMISSION -> NotificationAvailability.DISABLED

      else -> NotificationAvailability.UNKNOWN
    }

    /**
     * Only Exception is caught, so an Error still propagates to the caller.
     */
    private fun probe(check: () -> Boolean): NotificationAvailability = try {
      NotificationAvailability.of(check())
    } catch (e: Exception) {
      Log.w(TAG, "Unable to check notification setting", e)
      NotificationAvailability.UNKNOWN
    }

    /**
     * An empty argument list yields ENABLED.
     */
    private fun combine(vararg values: NotificationAvailability): NotificationAvailability = when {
      NotificationAvailability.DISABLED in values -> NotificationAvailability.DISABLED
      NotificationAvailability.UNKNOWN in values -> NotificationAvailability.UNKNOWN
      else -> NotificationAvailability.ENABLED
    }
  }
}
