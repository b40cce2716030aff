/*
 * Drives the business features through the view models Koin provides, the screens and the backend
 * stub, which starts once for the class and is closed after it. Each test instance signs in a new
 * "Shop" user with a fresh number. Results are checked on screen or in the view model, and in the
 * stub's business profiles. saved() wraps view-model writes: it clears saveState, runs the write
 * and waits for it to end. otherShop seeds other business users of a given category, and
 * sendNumber opens the contacts' add sheet for the phone tests.
 */
package org.elvefen.business

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import backend.stub.payments
import clientapi.subscriptions.v1.SubscriptionType
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.testing.AppOnStub
import androidx.navigation.fragment.NavHostFragment
import org.elvefen.business.views.BusinessActivity
import org.elvefen.payment.PaymentBottomSheet
import backend.stub.business
import org.elvefen.business.similarBusinessAccounts.SimilarBusinessAccountsActivity
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.business.worktimesettings.views.SetTimeZoneBottomSheet
import org.elvefen.request.models.Address
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.Geolocation
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.TimeSlot
import org.elvefen.request.models.WeekDay
import org.elvefen.services.viewmodel.BusinessAccountsListViewModel
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.stub
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.show
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** U1-U9: the business settings, category, contacts, links, address, work time and the business lists, through Koin and the stub. */
@RunWith(RobolectricTestRunner::class)
class BusinessJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * Each test instance gets a fresh number built from the stub's counter, so tests don't share a
   * business profile.
   */
  private val me = StubJobs.signIn("+99365${stub.nextId()}", "Shop")
  private val vm = koin<BusinessViewModel>()

  /**
   * Creates another user and gives them a stub business profile with only a category id set.
   */
  private fun otherShop(categoryId: Int) = stub.createUser("+99365${stub.nextId()}", "Bakery").first.also {
    stub.business.profiles[it.id] = backend.stub.Business.Profile().apply { this.categoryId = categoryId }
  }

  private fun saved(action: () -> Unit) {
    // Cleared first, so a Done left by an earlier write can't end the wait early.
    vm.saveState.value = null
    action()
    // The wait ends on either outcome, so a failed write fails the assert below instead of running
    // out the wait.
    until { vm.saveState.value == SaveState.Done || vm.saveState.value == SaveState.Error }
    assertEquals(SaveState.Done, vm.saveState.value)
  }

  @Test
  fun U1_buying_business_offers_the_plan_and_opens_the_payment() {
    SignalStore.account().e164 = "+99365123456"
    val activity = Robolectric.buildActivity(BusinessActivity::class.java, BusinessActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get()
    // Offers load asynchronously, and the business_1m plan must be among them.
    until { activity.paymentViewModel.subscriptions.value != null }
    assertTrue(activity.paymentViewModel.subscriptions.value!!.offers!!.any { it.id == "business_1m" })
    val buy = activity.findViewById<Button>(R.id.buy_button)
    // The payment sheet is looked for only after a second press, with the main looper idled after
    // each press.
    buy.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    buy.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.supportFragmentManager.findFragmentByTag("BOTTOM") is PaymentBottomSheet)
  }

  @Test
  fun U2_U5_U6_links_and_address_show_in_the_business_settings() {
    // Both writes go through saved, so each has reached the stub before the hub reads them.
    saved { vm.updateSocialMedias(SocialContacts(instagram = "shop.tm")) }
    saved { vm.updateAddress(Address("Ashgabat, Magtymguly 1", Geolocation(37.95f, 58.38f))) }
    // The hub, opened from the main screen's settings, loads them into the view model its screens share.
    val hub = AppOnStub.settingsEntry(R.string.link_business_account_settings_toolbar)
    val nav = (hub.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    assertEquals(R.id.business_settings, nav.currentDestination?.id)
    // The hub loads the account info itself, and the values written above come back from the stub.
    until { hub.viewModel.businessAccountInfo.value != null }
    val info = hub.viewModel.businessAccountInfo.value!!
    assertEquals("shop.tm", info.userSocialMedias?.instagram)
    assertEquals("Ashgabat, Magtymguly 1", info.address?.address)
  }

  @Test
  fun U3_chosen_category_is_saved() {
    vm.getBusinessCategories()
    until { vm.categories.value != null }
    // "Food" is stored in the stub as category id 3, the value checked below.
    vm.setSelectedCategory(vm.categories.value!!.categories.first { it.name == "Food" })
    var saved: Boolean? = null
    // The callback's first argument reports success. It stays null until the save ends.
    vm.saveSelectedCategory { ok, _ -> saved = ok }
    until { saved != null }
    assertEquals(true, saved)
    assertEquals(3, stub.business.profiles[me.id]?.categoryId)
  }

  /** Opens the contacts' add sheet from the business settings and sends a local number. */
  private fun sendNumber(number: String): Pair<AppSettingsActivity, DialogFragment> {
    val activity = show(AppSettingsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AppSettingsActivity::class.java))
    val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    host.navController.navigate(R.id.action_business_settings_to_contacts)
    settle()
    activity.findViewById<View>(R.id.add_phone).performClick()
    settle()
    // The add sheet lives in the nav host's child fragment manager under the tag BOTTOM, not in
    // the activity's manager.
    val sheet = host.childFragmentManager.findFragmentByTag("BOTTOM") as DialogFragment
    sheet.requireView().findViewById<EditText>(R.id.number_edit_text).setText(number)
    settle()
    // The send view holds exactly one Button, and single() fails if there are none or more.
    sheet.requireView().findViewById<View>(R.id.send).all(Button::class.java).single().performClick()
    return activity to sheet
  }

  @Test
  fun U4_a_phone_joins_the_contacts_after_a_wrong_code_and_then_its_code_and_can_be_removed() {
    val (activity, dialog) = sendNumber("65123456")
    val sheet = dialog.requireView()
    // The local number "65123456" is stored with the 993 calling code and no plus sign, as
    // "99365123456".
    val phone = "99365123456"
    // Waits for the code the stub issued for that number, since sending is asynchronous.
    val code = StubJobs.await { stub.business.profiles[me.id]?.pendingOtps?.get(phone) }
    settle()
    // The code is typed into the code view's field, as the keyboard does.
    fun type(digits: String) = sheet.findViewById<View>(R.id.code).all(EditText::class.java).single().setText(digits)
    // The wrong code can't equal the real one, and it must end in an Error save state before the
    // right code is typed.
    type(if (code == "111111") "222222" else "111111")
    until { activity.viewModel.saveState.value == SaveState.Error }
    settle()
    type(code)
    // Only the verified number becomes a contact, so the key set must equal exactly that one
    // number.
    until { stub.business.profiles[me.id]!!.contacts.keys == setOf(phone) }
    activity.viewModel.removeContact(Contacts(phone, null))
    // removeContact gets only the number, and the stub's contact map must then empty out.
    until { stub.business.profiles[me.id]!!.contacts.isEmpty() }
  }

  @Test
  fun U4_back_from_the_code_screen_shows_the_number_again() {
    val (_, sheet) = sendNumber("65123457")
    val nav = (sheet.childFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment).navController
    // After sending, the sheet's own nav host moves to the code screen.
    until { nav.currentDestination?.id == R.id.enter_otp }
    settle()
    // The send button stays visible on the code screen.
    assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.send).visibility)
    // Popping the sheet's back stack returns to the number screen.
    nav.popBackStack()
    settle()
    assertEquals(R.id.add_number, nav.currentDestination?.id)
  }

  @Test
  fun U7_work_time_and_time_zone_are_saved() {
    vm.loadTimeZones()
    until { vm.timeZones.value != null }
    // The stub's first listed zone, which the check below expects to be Asia/Ashgabat.
    vm.updateTimeZone(vm.timeZones.value!!.timezones!!.first())
    vm.updateWorkTimeStatus(WeekDay("active", null, null))
    // Monday is set active from 09:00 to 13:00. The three writes are awaited in the stub rather
    // than through saveState.
    vm.updateWorkTime(WeekDay("active", "monday", listOf(TimeSlot("09:00", "13:00"))))
    val profile = { stub.business.profiles[me.id] }
    until { profile()?.timezone != null && profile()?.workTime == "active" && profile()?.days?.get("monday") != null }
    // Reloads the info from the stub, so the schedule is read back from the stub and not from
    // local state.
    vm.getSelfBusinessAccountInfo()
    until { vm.businessAccountInfo.value != null }
    val schedule = vm.businessAccountInfo.value!!.workSchedule!!
    assertEquals(listOf("Asia/Ashgabat", "active", "09:00 - 13:00"),
      listOf(schedule.timezone?.name, schedule.workTime, schedule.weekDays!!.single().slots!!.single().toString()))
  }

  @Test
  fun U7_a_time_zone_search_shows_the_matching_zone_in_the_top_row() {
    val activity = show(AppSettingsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AppSettingsActivity::class.java))
    // The sheet is shown directly on the settings activity under the tag ZONE.
    SetTimeZoneBottomSheet.create().show(activity.supportFragmentManager, "ZONE"); settle()
    val sheet = activity.supportFragmentManager.findFragmentByTag("ZONE")!!.requireView()
    // Collects the zone names shown in the recycler's rows.
    fun shown() = sheet.findViewById<View>(R.id.recycler).all(TextView::class.java).filter { it.id == R.id.time_zone_text }.map { it.text.toString() }
    // Settles inside each poll, so rows bound after the list arrives are counted. The unfiltered
    // list shows two rows.
    until { settle(); shown().size == 2 }
    sheet.findViewById<EditText>(R.id.search).setText("istanbul")
    settle()
    // Lowercase "istanbul" leaves only Europe/Istanbul, so the search ignores case.
    assertEquals(listOf("Europe/Istanbul"), shown())
  }

  @Test
  fun U8_services_list_business_accounts_by_category() {
    // Category 3 appears in the services list under the title "Food".
    val bakery = otherShop(3)
    val list = koin<BusinessAccountsListViewModel>()
    list.getUsers()
    until { !list.users.value.isNullOrEmpty() }
    val food = list.users.value!!.single { it.title == "Food" }
    assertTrue(food.users.any { it.user?.username == bakery.username })
  }

  @Test
  fun U8_recommended_accounts_keep_the_first_page_when_the_next_one_comes() {
    // Adds 13 more users, so there are more than one page of 12.
    repeat(13) { stub.createUser("+99365${stub.nextId()}", "Someone") }
    val list = koin<BusinessAccountsListViewModel>()
    list.loadData()
    // The first load gives exactly 12 users.
    until { list.popularUsers.value!!.size == 12 }
    val first = list.popularUsers.value!!
    list.loadData()
    until { list.popularUsers.value!!.size > 12 }
    // The second page is appended, and the first 12 stay the same and in order.
    assertEquals(first, list.popularUsers.value!!.take(12))
  }

  @Test
  fun U9_a_business_profile_opens_the_similar_accounts_of_its_category() {
    // Two shops are in category 2 and one is in category 1. Only the two in category 2 should be
    // listed as similar.
    val salon = otherShop(2)
    otherShop(1)
    val shop = otherShop(2)
    // shop holds a business membership ending an hour from now.
    stub.payments.memberships[shop.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS to Instant.now().plusSeconds(3600)))
    val profile = AppOnStub.show(ProfileActivity::class.java, ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), shop.id, null, null))
    // Category 2 shows as "Beauty". Tapping it starts the similar-accounts activity, which is then
    // built from that started intent.
    profile.findViewById<TextView>(R.id.businessCategory).apply { assertEquals("Beauty", text.toString()) }.performClick()
    val activity = Robolectric.buildActivity(SimilarBusinessAccountsActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
    until { activity.adapter.items.size == 2 }
    // The category-1 shop is left out, and salon comes before shop.
    assertEquals(listOf(salon.username, shop.username), activity.adapter.items.map { it.profile.username })
  }
}
