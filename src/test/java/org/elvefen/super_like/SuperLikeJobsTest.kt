/*
 * End-to-end Robolectric tests through StubJobs. They take the Super Like view models from Koin,
 * or open SuperLikeAboutActivity, and check the results against the stub's superLikes data.
 * people(n, …) creates an author and a signed-in user, credits the user's spendable balance and
 * adds a post by the author. Each test passes its own n, so every test gets its own phone numbers.
 * The tests cover sending and reading supporters and balance, buying a pack, converting with
 * history and delete, a result that survives recreation, and closing the region warning.
 */
package org.elvefen.super_like

import backend.stub.BackendStub
import backend.stub.StoredPost
import backend.stub.addPost
import backend.stub.superLikes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.content
import org.elvefen.StubJobs.koin
import org.elvefen.data.repository.SuperLikeTransactionRepositoryImpl
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile
import org.elvefen.domain.model.SuperLikeTransactionFilter
import org.elvefen.super_like.converter.state.ConverterStep
import org.elvefen.super_like.converter.view_model.SuperLikeConverterViewModel
import org.elvefen.super_like.transactions.view_model.SuperLikeTransactionsViewModel
import org.elvefen.super_like.view_model.SuperLikeBalanceViewModel
import org.elvefen.super_like.view_model.SuperLikeDonatorsViewModel
import org.elvefen.super_like.view_model.SuperLikeSendViewModel
import android.view.View
import java.util.concurrent.TimeUnit
import org.elvefen.super_like.about.SuperLikeAboutActivity
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.testing.AppOnStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.os.Bundle
import org.thoughtcrime.securesms.Screen
import org.junit.AfterClass
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.thoughtcrime.securesms.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** R1-R7 through the view models from Koin (R3 and R7 through their screens) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SuperLikeJobsTest {
  companion object {
    @JvmStatic @BeforeClass fun start() = StubJobs.start()
    @JvmStatic @AfterClass fun stop() = StubJobs.stub.close()
  }

  /**
   * Read from StubJobs on each access, so it always refers to the stub started for the class.
   */
  private val stub get() = StubJobs.stub

  /** [me] (credited [balance] by the test) and an author with a post. */
  private fun people(n: Int, balance: Int): Triple<BackendStub.User, BackendStub.User, StoredPost> {
    // The author is created without signing in; signIn comes last, so the session belongs to `me`.
    val author = stub.createUser("+9936520000$n", "Author").first
    val me = StubJobs.signIn("+9936510000$n", "Me")
    // Sets the spendable balance directly in the stub, with no purchase.
    stub.superLikes.spendable[me.id] = balance
    return Triple(me, author, stub.addPost(author, "hi"))
  }

  private fun send(me: BackendStub.User, author: BackendStub.User, post: StoredPost, quantity: Int): SuperLikeSendViewModel.SendEvent {
    val vm = koin<SuperLikeSendViewModel>()
    // Packages must be loaded before a pack of the requested quantity can be picked; first throws
    // if none matches.
    vm.loadPackages(post.id.toLong())
    val pack = vm.content().packs.first { it.quantity == quantity }
    var event: SuperLikeSendViewModel.SendEvent? = null
    // Subscribes before sending so the single SendEvent is not missed; await returns once it is
    // set.
    val collector = CoroutineScope(Dispatchers.Main.immediate).launch { event = vm.sendEvent.first() }
    // follow = true also makes me follow the author, which R1 checks.
    vm.sendSuperLike(Post(id = post.id.toLong(), user = Profile(id = author.id.toString())), pack, follow = true)
    return await { event }.also { collector.cancel() }
  }

  @Test
  fun R1_R2_R4_a_super_like_spends_the_balance_and_lists_the_sender_as_supporter() {
    // A balance of 7 minus a pack of 5 leaves 2, which is below a second pack of 5.
    val (me, author, post) = people(1, 7)
    assertTrue(send(me, author, post, 5) is SuperLikeSendViewModel.SendEvent.Success)
    assertTrue(author.id in me.following)
    val supporters = koin<SuperLikeDonatorsViewModel>().apply { load(post.id.toLong()) }.content().donators
    assertEquals(listOf(me.id to 5), supporters.map { it.user.id to it.amount })
    assertEquals(2, koin<SuperLikeBalanceViewModel>().apply { load() }.content().spendableBalance)
    // Not enough left for another pack of five.
    assertTrue(send(me, author, post, 5) is SuperLikeSendViewModel.SendEvent.Error)
  }

  @Test
  fun R3_a_pack_bought_from_the_top_up_sheet_with_the_texted_code_tops_up_the_balance() {
    // The starting balance is 0, so any 20 on screen can only come from the bought pack.
    val (me) = people(3, 0)
    val screen = AppOnStub.show(SuperLikeAboutActivity::class.java, SuperLikeAboutActivity.newIntent(RuntimeEnvironment.getApplication()))
    Screen.tap("Top up")
    Screen.tap("20 Super Like")
    Screen.tap("Buy 20 for 18 TMT")
    // Completes the payment on the sheet tagged "super_like_payment", using the code texted to my
    // phone number.
    AppOnStub.payWithTextedCode(screen.supportFragmentManager.findFragmentByTag("super_like_payment") as PaymentBottomSheet, me.phone)
    // Paid, then fulfilled at the next status check: the screen shows the balance grown by the pack.
    assertTrue(Screen.until(30_000) { "20" in Screen.texts() })
    assertEquals(20, stub.superLikes.spendable[me.id])
  }

  @Test
  fun R5_R6_earned_super_likes_convert_and_show_in_the_history_until_deleted() {
    val (me, author, post) = people(5, 20)
    send(me, author, post, 20)
    // With n = 5 the author was created as "+99365200005", so this switches the session to the
    // author.
    StubJobs.signIn("+99365200005", "Author")
    val balance = koin<SuperLikeBalanceViewModel>().apply { load() }.content()
    assertEquals(20, balance.earnedBalance)
    // The view model is built with the loaded balance as its Koin parameter.
    val converter = koin<SuperLikeConverterViewModel>(balance)
    converter.setEarnedAmount(20)
    converter.convert()
    // Converting 20 earned gains 10, and the author's spendable balance then reads 10.
    assertEquals(ConverterStep.Success(gained = 10), await { converter.uiState.value.step as? ConverterStep.Success })
    assertEquals(10, converter.uiState.value.balance.spendableBalance)

    // The history is read through the repository directly, with its dependency taken from Koin.
    val history = SuperLikeTransactionRepositoryImpl(koin())
    val page = runBlocking { history.loadPage(SuperLikeTransactionFilter.ALL, null, 20) }.items
    // The conversion came after the received Super Like and is listed first.
    assertEquals(listOf("convert", "receive"), page.map { it.kind })
    // Deletes the last item, the received Super Like; await then polls until one item is left.
    koin<SuperLikeTransactionsViewModel>().delete(page.last().id)
    assertEquals(listOf("convert"), await {
      runBlocking { history.loadPage(SuperLikeTransactionFilter.ALL, null, 20) }.items.map { it.kind }.takeIf { it.size == 1 }
    })
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp")
  fun R6_a_conversion_still_reaches_the_caller_when_the_screen_was_recreated_before_closing() {
    val (me) = people(8, 0)
    // Earned 20 is seeded directly, while spendable starts at 0.
    stub.superLikes.earned[me.id] = 20
    ShadowChoreographer.setPaused(true)
    val about = Robolectric.buildActivity(SuperLikeAboutActivity::class.java, SuperLikeAboutActivity.newIntent(RuntimeEnvironment.getApplication())).setup()
    assertTrue(Screen.until { "20" in Screen.texts() })
    Screen.tap("Convert")
    Screen.tap("All")
    Screen.tap("Convert 20")
    // Converting all 20 earned leaves 10 spendable in the stub.
    assertTrue(Screen.until { stub.superLikes.spendable[me.id] == 10 })
    // Recreated before closing: the screen still hands the new balance back.
    val state = Bundle()
    // Saves the instance state into the Bundle and destroys the activity, then rebuilds it from
    // the same intent and state.
    about.pause().stop().saveInstanceState(state).destroy()
    val again = Robolectric.buildActivity(SuperLikeAboutActivity::class.java, about.intent).setup(state).get()
    assertTrue(Screen.until { "10" in Screen.texts() })
    again.finish()
    // The recreated instance still finishes with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
  }

  @Test
  fun R7_the_region_warning_closes_with_its_button() {
    people(7, 0)
    // The pause is undone in finally, so a failure here does not leave the choreographer paused
    // for later tests.
    ShadowChoreographer.setPaused(true)
    try {
      val activity = Robolectric.buildActivity(SuperLikeAboutActivity::class.java).setup().get()
      SuperLikeWarningRegionBottomSheet.newInstance().show(activity.supportFragmentManager, SuperLikeWarningRegionBottomSheet.TAG)
      // Advances the main looper by 16 ms so the sheet's show transaction runs before the sheet is
      // looked up.
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
      val sheet = activity.supportFragmentManager.findFragmentByTag(SuperLikeWarningRegionBottomSheet.TAG)!!
      sheet.requireView().findViewById<View>(R.id.close_button).performClick()
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
      // After its close button is clicked, the sheet is no longer found under its tag.
      assertEquals(null, activity.supportFragmentManager.findFragmentByTag(SuperLikeWarningRegionBottomSheet.TAG))
    } finally {
      ShadowChoreographer.setPaused(false)
    }
  }
}
