/*
 * Covers the home tab's feed and notification badge and the notifications screen, with data put
 * straight into the stub backend's stores. gift records a paid premium gift intent. flat unwraps
 * ConcatAdapters so that paging adapters nested inside them can be read. Each test shows an
 * activity through AppOnStub.show and reads what its RecyclerViews hold. The first test also
 * checks that opening notifications hides the badge and leaves seen marks, and the second that the
 * system tab lists the gift and leaves a read mark.
 */
package org.elvefen.notifications

import android.content.Intent
import android.view.View
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.stub.BackendStub
import backend.stub.GiftStore
import backend.stub.addPost
import backend.stub.gifts
import backend.stub.notificationMarks
import backend.stub.payments
import backend.stub.postActions
import clientapi.gifts.v1.CreatePurchaseIntentRequest
import clientapi.gifts.v1.GiftProductType
import clientapi.gifts.v1.SenderVisibility
import clientapi.subscriptions.v1.SubscriptionType
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.notifications.adapters.NotificationsAdapter
import org.elvefen.notifications.views.activities.NotificationsActivity
import org.elvefen.StubJobs
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.show
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** G1's home tab and area M: the in-app notifications screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /** A Premium gift [giver] paid for [receiver]. */
  private fun gift(giver: BackendStub.User, receiver: BackendStub.User) {
    // The first premium product in the stub's payments catalog is used, and first throws if there
    // is none.
    val product = stub.payments.products.first { it.type == SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM }
    // The intent gets a new id from nextId. Setting paidAt right after creation means it is
    // already paid when the screens read it.
    stub.gifts.intents += GiftStore.Intent(stub.nextId().toString(), giver.id, CreatePurchaseIntentRequest(receiver.id.toLong(), "Enjoy",
      SenderVisibility.SENDER_VISIBILITY_VISIBLE, product_type = GiftProductType.GIFT_PRODUCT_TYPE_PREMIUM, product_id = product.id),
      product, Instant.now()).apply { paidAt = Instant.now() }
  }

  /**
   * Recurses into ConcatAdapter children, so adapters nested at any depth come out as one flat
   * list. Any other adapter is returned alone.
   */
  private fun flat(a: RecyclerView.Adapter<*>): List<RecyclerView.Adapter<*>> = if (a is ConcatAdapter) a.adapters.flatMap(::flat) else listOf(a)

  @Test
  fun G1_the_home_tab_shows_followed_posts_and_badges_unread_notifications_until_they_are_opened() {
    val me = signIn("Me")
    SignalStore.account().isRegistered = true
    val fan = AppOnStub.user("Fan")
    me.following += fan.id
    stub.addPost(fan, "followed")
    fan.following += me.id
    // reactions is keyed by post id and then by user id, and holds the reaction name. getOrPut
    // creates the inner map for a new post.
    stub.postActions.reactions.getOrPut(stub.addPost(me, "mine").id) { ConcurrentHashMap() }[fan.id] = "like"
    gift(fan, me)
    val main = show(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
    main.findViewById<View>(R.id.main_tab_home).performClick(); settle()
    // RecyclerViews without an adapter are skipped. snapshot returns only the items each paging
    // adapter has loaded so far.
    val feed = main.window.decorView.all(RecyclerView::class.java).flatMap { flat(it.adapter ?: return@flatMap emptyList()) }
      .filterIsInstance<PagingDataAdapter<*, *>>().flatMap { it.snapshot().items }.filterIsInstance<ContentItem>()
    // Only the first two feed items are compared, with my own post before the followed post.
    assertEquals(listOf("mine", "followed"), feed.map { it.post.description }.take(2))
    // badge is a lambda so that it reads the badge again after the click below.
    val badge = { main.findViewById<BottomNavigationView>(R.id.main_bottom_nav).getBadge(R.id.main_tab_home) }
    assertEquals(3, badge()?.number)
    main.findViewById<View>(R.id.main_notifications_action).performClick(); settle()
    assertEquals(NotificationsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    // Once the notifications screen has been started, the badge must be hidden and the stub must
    // hold two seen marks for me.
    assertFalse(badge()!!.isVisible)
    assertEquals(2, stub.notificationMarks.seen[me.id]?.size)
  }

  @Test
  fun M2_notifications_list_shows_who_shared_my_post_and_the_system_tab_my_gift_which_is_then_read() = runBlocking {
    val me = signIn("Me")
    val post = stub.addPost(me, "mine")
    val sharer = signIn("Sharer")
    // Sharer is signed in at this point, so the share is reported as Sharer's. Signing in as me
    // afterwards lets the list show it as mine.
    GlobalContext.get().get<TrackActivityUseCase>()("shares", "post", post.id.toLong())
    gift(sharer, me)
    StubJobs.signIn(me)
    val screen = show(NotificationsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), NotificationsActivity::class.java))
    // Gathers the items of every NotificationsAdapter in the window, so the first tab and the
    // system tab are read in the same way.
    fun shown() = screen.window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter as? NotificationsAdapter }.flatMap { it.items }
    assertEquals(listOf("Sharer" to "shares"), shown().map { it.user?.profileName to it.activityType })
    // currentItem 1 is the system tab, and settle lets its list load.
    screen.findViewById<ViewPager2>(R.id.viewpager).currentItem = 1; settle()
    assertEquals(listOf("RECEIVER_GIFT_SUBSCRIPTION_PREMIUM" to "Sharer"),
      shown().filter { it.notificationText != null }.map { it.notificationType to it.user?.profileName })
    // The test ends only when the stub holds a read mark for me after the system tab showed the
    // gift.
    StubJobs.until { stub.notificationMarks.read[me.id].orEmpty().isNotEmpty() }
  }
}
