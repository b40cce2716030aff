/*
 * Turns push data messages into displayed notifications, at most once per account and notification
 * id. receive parses the payload and, for a new id, queues a PushDetailsJob; deliver loads the
 * details and shows them. Account changes and the claim, show and release steps all run while
 * holding the lock on store, so a switch of account cancels the old account's notifications and
 * cannot interleave with a show.
 */
package org.elvefen.notifications.push

import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore

internal class PushNotifications(
  private val repository: PushDetailsRepository,
  private val store: PushNotificationStore,
  private val presenter: PushNotificationPresenter,
  private val accountProvider: () -> String? = ::currentPushAccountKey,
  private val clock: () -> Long = { System.currentTimeMillis() }
) {
  private companion object {
    // Failures after which the notification is claimed so it is not fetched again.
    val TERMINAL = setOf(
      PushFailure.UNAVAILABLE,
      PushFailure.FORBIDDEN,
      PushFailure.UNSUPPORTED,
      PushFailure.INVALID
    )
  }

  // Returns null when the store reports no account change.
  fun synchronizeAccount(): Unit? {
    return synchronized(store) {
      store.changeAccount(accountProvider())?.let { (previous, ids) ->
        ids.forEach { presenter.cancel(previous, it) }
      }
    }
  }

  fun receive(data: Map<String, String>): Boolean {
    val envelope = PushEnvelope.parse(data)
    // Only Legacy payloads return false; anything else, even unparseable, counts as consumed.
    if (envelope == PushEnvelope.Legacy) return false
    if (envelope !is PushEnvelope.V2) return true
    val account = accountProvider() ?: return true
    synchronizeAccount()
    if (!store.handled(account, envelope.notificationId)) {
      ApplicationDependencies.getJobManager().add(PushDetailsJob(account, envelope.notificationId))
    }
    return true
  }

  suspend fun deliver(account: String, id: String, canceled: () -> Boolean): PushResult {
    // Cheap checks before the suspending load.
    if (account != accountProvider() || canceled()) {
      return PushResult.Failed(PushFailure.ACCOUNT_CHANGED)
    }
    synchronizeAccount()
    if (store.handled(account, id)) return PushResult.Failed(PushFailure.UNAVAILABLE)
    val result = repository.load(id, account)
    return synchronized(store) {
      // Checked again because the account may change, or the caller may cancel, while load
      // suspends.
      if (account != accountProvider() || canceled()) {
        PushResult.Failed(PushFailure.ACCOUNT_CHANGED)
      } else when (result) {
        // Expired pushes are claimed without being shown.
        is PushResult.Ready -> if (result.push.expiresAtMs <= clock()) {
          store.claim(account, id)
          PushResult.Failed(PushFailure.UNAVAILABLE)
        } else {
          // A failed claim means the id was already claimed elsewhere, so Ready is returned
          // without showing it twice.
          if (presenter.canShow(result.push) && store.claim(account, id)) {
            try {
              presenter.show(account, result.push)
            } catch (e: Exception) {
              // Releasing the claim lets a later attempt show it.
              store.release(account, id)
              throw e
            }
          }
          result
        }
        is PushResult.Failed -> {
          if (result.reason in TERMINAL) store.claim(account, id)
          result
        }
      }
    }
  }
}

/**
 * A null key makes receive drop pushes and deliver fail with ACCOUNT_CHANGED.
 */
internal fun currentPushAccountKey(): String? {
  val account = SignalStore.account()
  return if (account.isRegistered) account.aci?.toString() else null
}
