/*
 * Exercises the sticker store features P1 to P7 against the stub backend, which is started once
 * and shared by the whole class. Most tests take view models from Koin, call them and wait with
 * await on their LiveData or callbacks. P5 instead opens StickerPackPreviewActivity and buys
 * through its payment sheet. Each test adds its own packs with distinct ids and signs in with its
 * own number, and P1's paging test removes its extra packs in finally.
 */
package org.elvefen.sticker_store

import backend.stub.payments
import backend.stub.stickers
import clientapi.subscriptions.v1.SubscriptionType
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.koin
import android.widget.TextView
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.PriceDetailsFragment
import org.elvefen.request.models.RequestStickerTypeBody
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.ForYouStickersModel
import org.elvefen.sticker_store.repository.StickerRepository
import kotlinx.coroutines.runBlocking
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.viewModel.StickerPackViewModel
import org.elvefen.sticker_store.views.FragmentStickerPack
import org.elvefen.stickers.viewmodels.StickersByCategoryViewModel
import org.elvefen.stickers.viewmodels.StickersViewModel
import org.elvefen.testing.AppOnStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.stickers.StickerPackPreviewActivity

/** P1-P7 through the sticker store's view models from Koin (P5 through its screens) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StickerJobsTest {
  companion object {
    @JvmStatic @BeforeClass fun start() = StubJobs.start()
    @JvmStatic @AfterClass fun stop() = StubJobs.stub.close()
  }

  /**
   * Waits for a non-empty list, because an empty one cannot be told apart from one that has not
   * loaded yet.
   */
  private fun browse(body: RequestStickerTypeBody): List<StickerViewItem> =
    koin<StickerListViewModel>().run { fetchStickersByType(body); await { stickers.value?.takeIf { it.isNotEmpty() } } }

  /**
   * The callback's result starts as null, so await returns on either true or false, and a refused
   * add is reported rather than waited on.
   */
  private fun add(item: StickerViewItem): Boolean {
    var added: Boolean? = null
    koin<MyStickersViewModel>().addStickerPack(item, saveLocal = false) { added = it }
    return await { added }
  }

  @Test
  fun P1_P2_P3_P4_free_packs_are_browsed_searched_opened_added_and_removed() {
    StubJobs.stub.stickers.addPack(11, "cats", "Free", tags = listOf("animals"))
    StubJobs.stub.stickers.addPack(12, "dogs", "Free")
    StubJobs.stub.stickers.addPack(13, "gold", "Paid")
    val me = StubJobs.signIn("+99365400001", "Me")
    val free = browse(RequestStickerTypeBody(packType = "free"))
    assertEquals(listOf(11, 12), free.map { it.sticker?.id })
    // "anim" matches only pack 11, through its "animals" tag.
    assertEquals(listOf(11), browse(RequestStickerTypeBody(searchInput = "anim")).map { it.sticker?.id })
    val opened = koin<StickerPackViewModel>().run { getStickerByName("cats"); await { stickerByName.value } }
    assertEquals(2, opened.pack!!.stickers!!.size)

    assertEquals(true, add(free[0]))
    val mine = koin<MyStickersViewModel>()
    // clear runs before getMyStickers so that the non-empty wait below sees the refetched list.
    mine.clear()
    mine.getMyStickers()
    assertEquals(listOf(11), await { mine.stickers.value?.takeIf { it.isNotEmpty() } }.map { it.sticker?.id })
    mine.deleteStickerPack(11)
    // Waits for the list to become empty after the delete.
    await { mine.stickers.value?.takeIf { it.isEmpty() } }
    // The stub must hold an empty set for the user; a missing entry (null) would fail the check.
    assertEquals(emptySet<Int>(), StubJobs.stub.stickers.added[me.id])
    // A paid pack is added only once bought.
    assertEquals(false, add(browse(RequestStickerTypeBody(packType = "paid")).single { it.sticker?.id == 13 }))
  }

  @Test
  fun P4_two_packs_added_one_right_after_the_other_are_both_mine() {
    StubJobs.stub.stickers.addPack(51, "owls", "Free")
    StubJobs.stub.stickers.addPack(52, "bees", "Free")
    StubJobs.signIn("+99365400005", "Me")
    val packs = browse(RequestStickerTypeBody(packType = "free")).filter { it.sticker?.id in setOf(51, 52) }
    val mine = koin<MyStickersViewModel>().apply { clear() }
    val added = AtomicInteger()
    // Both adds are issued without waiting for either, so the check below catches one overwriting
    // the other.
    packs.forEach { mine.addStickerPack(it, saveLocal = false) { added.incrementAndGet() } }
    // await needs a non-null value, so takeIf turns the count condition into true or null.
    await { true.takeIf { added.get() == 2 } }
    assertEquals(setOf(51, 52), mine.stickers.value!!.map { it.sticker?.id }.toSet())
  }

  @Test
  fun P1_for_you_shows_the_first_page_of_popular_packs() {
    // More packs than one page of 10, taken away again so that the other tests' first pages stay as they were.
    val more = (61..71).map { StubJobs.stub.stickers.addPack(it, "pack$it", "Free") }
    try {
      StubJobs.signIn("+99365400006", "Me")
      // Waits for exactly two sections; the last one is the for-you model.
      val sections = koin<StickerListViewModel>().run { fetchForYouStickers(); await { stickers.value?.takeIf { it.size == 2 } } }
      // The first page is fetched straight from the repository with a limit of 10 and no cursor,
      // then compared in order with the section's packs.
      val firstPage = runBlocking { koin<StickerRepository>().fetchPopularStickers(10, null) }!!.packs!!.map { it.id }
      assertEquals(firstPage, (sections.last() as ForYouStickersModel).newStickers!!.map { it.sticker.id })
    } finally { StubJobs.stub.stickers.packs.removeAll(more) }
  }

  @Test
  fun P6_premium_packs_are_added_only_with_premium() {
    StubJobs.stub.stickers.addPack(21, "stars", "Premium")
    val me = StubJobs.signIn("+99365400002", "Me")
    val premium = browse(RequestStickerTypeBody(packType = "premium")).single()
    // Without a membership the add is refused and reports false.
    assertEquals(false, add(premium))
    // Paid for by the test.
    StubJobs.stub.payments.memberships[me.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM to Instant.now().plusSeconds(3600)))
    assertEquals(true, add(premium))
  }

  @Test
  fun P5_a_paid_pack_bought_from_its_sheet_with_the_texted_code_is_mine() {
    StubJobs.stub.stickers.addPack(31, "gems", "Paid")
    val me = StubJobs.signIn("+99365400003", "Me")
    val screen = AppOnStub.show(StickerPackPreviewActivity::class.java, StickerPackPreviewActivity.getIntent("gems", ""))
    val pack = AppOnStub.shown(screen, FragmentStickerPack::class.java)!!.requireView()
    val action = pack.findViewById<TextView>(R.id.action)
    // The action label reads Buy once the paid pack has loaded and is not owned.
    assertTrue(Screen.until { action.text == "Buy" })
    action.performClick()
    AppOnStub.settle()
    // The sheet shows the pack's price.
    assertEquals("10.0 TMT", AppOnStub.shown(screen, PriceDetailsFragment::class.java)!!.requireView().findViewById<TextView>(R.id.plan_price).text)
    AppOnStub.payWithTextedCode(AppOnStub.shown(screen, PaymentBottomSheet::class.java)!!, me.phone)
    // Paid, then fulfilled at the next status check: the pack is mine and added.
    assertTrue(Screen.until(30_000) { action.text == "Delete" })
    assertEquals(setOf(31), StubJobs.stub.stickers.bought[me.id])
  }

  @Test
  fun P7_the_legacy_screen_lists_categories_and_pages_their_stickers() {
    // Category 41 holds 25 stickers, which is more than one page.
    StubJobs.stub.stickers.addPack(41, "birds", "Free", count = 25)
    StubJobs.signIn("+99365400004", "Me")
    val categories = koin<StickersViewModel>().run { loadStickersWithCategory(); await { stickersWithCategory.value } }
    assertEquals(25, categories.single { it.categoryId == 41 }.stickers!!.size)
    val byCategory = koin<StickersByCategoryViewModel>()
    byCategory.getStickersByCategory(41)
    // The first call returns a page of 20 and the second returns the remaining 5 (25 = 20 + 5).
    // The LiveData keeps the first page until the second arrives, so the wait is for a size other
    // than 20.
    assertEquals(20, await { byCategory.stickers.value }.size)
    byCategory.getStickersByCategory(41)
    assertEquals(5, await { byCategory.stickers.value?.takeIf { it.size != 20 } }.size)
  }
}
