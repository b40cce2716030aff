/*
 * Checks that PushNotificationStore lets the current account claim each push id once and, on an
 * account switch, hands back the old account's ids. It also checks that PushContract.validate
 * accepts only unexpired pushes whose id matches. Every test uses one store over the "push_v2"
 * preferences whose clock lambda reads the mutable now, so reassigning now moves the store's time.
 */
package org.elvefen.notifications.push

import android.content.Context
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job M1: a v2 push is shown once per account, and an account switch hands back what to cancel. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationStoreTest {
  private val id1 = "11111111-1111-1111-1111-111111111111"
  private val id2 = "22222222-2222-2222-2222-222222222222"
  /**
   * Starts at day 100 in milliseconds, so the prune test can add 36 days and still compare against
   * the first claim's time.
   */
  private var now = TimeUnit.DAYS.toMillis(100)
  private val store = PushNotificationStore(
    RuntimeEnvironment.getApplication().getSharedPreferences("push_v2", Context.MODE_PRIVATE)
  ) { now }

  @Test
  fun aPushIsClaimedOnceAndOnlyByItsAccount() {
    // No account was set before, so there is no previous owner to return.
    assertNull(store.changeAccount("a"))
    assertTrue(store.claim("a", id1))
    assertFalse(store.claim("a", id1))
    // Only the current account can claim; b fails even with an id nobody has claimed.
    assertFalse(store.claim("b", id2))
    store.release("a", id1)
    assertTrue(store.claim("a", id1))
  }

  @Test
  fun switchingAccountsReturnsThePreviousOwnersPushesAndForgetsThem() {
    store.changeAccount("a")
    store.claim("a", id1)
    // The pair is the account left behind and the ids it had claimed.
    assertEquals("a" to listOf(id1), store.changeAccount("b"))
    assertFalse(store.handled("b", id1))
    assertTrue(store.claim("b", id1))
  }

  @Test
  fun claimsOlderThan35DaysArePruned() {
    store.changeAccount("a")
    store.claim("a", id1)
    // id1 was claimed at day 100 and is 36 days old at day 136, past the 35 days, while id2 is
    // fresh.
    now += TimeUnit.DAYS.toMillis(36)
    store.claim("a", id2)
    assertFalse(store.handled("a", id1))
    assertTrue(store.handled("a", id2))
  }

  @Test
  fun contractRejectsExpiredAndMismatchedPushes() {
    val details = { id: String, expires: Long ->
      clientapi.notifications.v1.PushDetails(
        notification_id = id,
        schema_version = 1,
        presentation = clientapi.notifications.v1.PushPresentation(title = "t", body = "b"),
        deeplink = "https://app.example/openstory",
        expires_at_unix_ms = expires,
      )
    }
    // An expiry equal to now already counts as expired; now + 1 is the earliest valid one.
    assertEquals(PushResult.Failed(PushFailure.UNAVAILABLE), PushContract.validate(id1, details(id1, now), now))
    assertEquals(PushResult.Failed(PushFailure.INVALID), PushContract.validate(id1, details(id2, now + 1), now))
    // An upper-case id still matches, and the result carries it in lower case.
    val ready = PushContract.validate(id1.uppercase(), details(id1, now + 1), now) as PushResult.Ready
    assertEquals(id1, ready.push.notificationId)
  }
}
