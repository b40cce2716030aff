package org.thoughtcrime.securesms.keyvalue

import android.net.Uri
import androidx.core.content.edit
import org.thoughtcrime.securesms.conversation.colors.AvatarColor

/** App settings: language, notifications, local backups and the avatar colour given to each user (part of [SignalStore]). */
object SettingsValues {

  private const val KEY_LANGUAGE = "settings.language"
  private const val KEY_MESSAGE_NOTIFICATIONS = "settings.notifications.messages.enabled"
  private const val KEY_BACKUP_ENABLED = "settings.backup.enabled"
  private const val KEY_BACKUP_DIRECTORY = "settings.backup.directory"
  private const val KEY_USER_AVATAR_COLOR_PREFIX = "settings.user_avatar_color."

  /** Language tag chosen in the app, or [LANGUAGE_SYSTEM] to follow the device. */
  const val LANGUAGE_SYSTEM = "zz"

  var language: String
    get() = SignalStore.prefs().getString(KEY_LANGUAGE, LANGUAGE_SYSTEM)!!
    set(value) = SignalStore.prefs().edit { putString(KEY_LANGUAGE, value) }

  var isMessageNotificationsEnabled: Boolean
    get() = SignalStore.prefs().getBoolean(KEY_MESSAGE_NOTIFICATIONS, true)
    set(value) = SignalStore.prefs().edit { putBoolean(KEY_MESSAGE_NOTIFICATIONS, value) }

  fun isBackupEnabled(): Boolean = SignalStore.prefs().getBoolean(KEY_BACKUP_ENABLED, false)

  fun setBackupEnabled(enabled: Boolean) = SignalStore.prefs().edit { putBoolean(KEY_BACKUP_ENABLED, enabled) }

  fun getSignalBackupDirectory(): Uri? = SignalStore.prefs().getString(KEY_BACKUP_DIRECTORY, null)?.let(Uri::parse)

  fun setSignalBackupDirectory(uri: Uri) = SignalStore.prefs().edit { putString(KEY_BACKUP_DIRECTORY, uri.toString()) }

  fun clearSignalBackupDirectory() = SignalStore.prefs().edit { remove(KEY_BACKUP_DIRECTORY) }

  /**
   * The name of the [AvatarColor] kept for the user with this id. A user seen for the first time
   * gets a random colour, stored so that the user keeps it.
   */
  fun getUserAvatarIfExist(userId: String): String {
    val key = KEY_USER_AVATAR_COLOR_PREFIX + userId
    SignalStore.prefs().getString(key, null)?.let { return it }
    val color = AvatarColor.random().name
    SignalStore.prefs().edit { putString(key, color) }
    return color
  }
}
