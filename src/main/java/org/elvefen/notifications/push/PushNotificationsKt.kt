@file:JvmName("PushNotificationsKt")

package org.elvefen.notifications.push

import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * Null while unregistered; the ACI string keys the store.
 */
internal fun currentPushAccountKey(): String? {
  val account = SignalStore.account()
  return if (account.isRegistered) account.aci?.toString() else null
}
