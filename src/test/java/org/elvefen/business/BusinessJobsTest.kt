package org.elvefen.business

import android.os.Looper
import android.widget.Button
import java.util.UUID
import org.elvefen.business.views.BusinessActivity
import org.elvefen.payment.PaymentBottomSheet
import org.whispersystems.signalservice.api.push.ACI
import backend.stub.BackendStub
import backend.stub.business
import org.elvefen.business.similarBusinessAccounts.SimilarBusinessAccountsActivity
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.request.models.Address
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.Geolocation
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.TimeSlot
import org.elvefen.request.models.WeekDay
import org.elvefen.services.viewmodel.BusinessAccountsListViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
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
    lateinit var stub: BackendStub
    @BeforeClass @JvmStatic fun start() { stub = BackendStub().apply { pointAppAtThis() } }
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private val signedIn = stub.createUser("+99365${stub.nextId()}", "Shop")
  private val me = signedIn.first.also { SignalStore.account().socialToken = signedIn.second }
  private val vm = GlobalContext.get().get<BusinessViewModel>()

  private fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  private fun otherShop(categoryId: Int) = stub.createUser("+99365${stub.nextId()}", "Bakery").first.also {
    stub.business.profiles[it.id] = backend.stub.Business.Profile().apply { this.categoryId = categoryId }
  }

  private fun saved(action: () -> Unit) {
    vm.saveState.value = null
    action()
    await { vm.saveState.value == SaveState.Done || vm.saveState.value == SaveState.Error }
    assertEquals(SaveState.Done, vm.saveState.value)
  }

  @Test
  fun U1_buying_business_offers_the_plan_and_opens_the_payment() {
    SignalStore.account().aci = ACI(UUID.fromString(me.uuid))
    SignalStore.account().e164 = "+99365123456"
    val activity = Robolectric.buildActivity(BusinessActivity::class.java, BusinessActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get()
    await { activity.paymentViewModel.subscriptions.value != null }
    assertTrue(activity.paymentViewModel.subscriptions.value!!.offers!!.any { it.id == "business_1m" })
    val buy = activity.findViewById<Button>(R.id.buy_button)
    buy.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    buy.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.supportFragmentManager.findFragmentByTag("BOTTOM") is PaymentBottomSheet)
  }

  @Test
  fun U2_U5_U6_links_and_address_show_in_the_business_settings() {
    saved { vm.updateSocialMedias(SocialContacts(instagram = "shop.tm")) }
    saved { vm.updateAddress(Address("Ashgabat, Magtymguly 1", Geolocation(37.95f, 58.38f))) }
    vm.getSelfBusinessAccountInfo()
    await { vm.businessAccountInfo.value != null }
    val info = vm.businessAccountInfo.value!!
    assertEquals("shop.tm", info.userSocialMedias?.instagram)
    assertEquals("Ashgabat, Magtymguly 1", info.address?.address)
  }

  @Test
  fun U3_chosen_category_is_saved() {
    vm.getBusinessCategories()
    await { vm.categories.value != null }
    vm.setSelectedCategory(vm.categories.value!!.categories.first { it.name == "Food" })
    var saved: Boolean? = null
    vm.saveSelectedCategory { ok, _ -> saved = ok }
    await { saved != null }
    assertEquals(true, saved)
    assertEquals(3, stub.business.profiles[me.id]?.categoryId)
  }

  @Test
  fun U4_a_phone_joins_the_contacts_after_its_code_and_can_be_removed() {
    val phone = "99365123456"
    vm.sendOtp(Contacts(phone, null))
    await { vm.retryAfter.value != null }
    assertEquals("60", vm.retryAfter.value)
    vm.confirmOtp(Contacts(phone, "wrong"))
    await { vm.saveState.value == SaveState.Error }
    saved { vm.confirmOtp(Contacts(phone, stub.business.profiles[me.id]!!.pendingOtps[phone])) }
    vm.getSelfBusinessAccountInfo()
    await { vm.businessAccountInfo.value != null }
    assertEquals(listOf(phone), vm.businessAccountInfo.value!!.contacts?.map { it.phone })
    vm.removeContact(Contacts(phone, null))
    await { stub.business.profiles[me.id]!!.contacts.isEmpty() }
  }

  @Test
  fun U7_work_time_and_time_zone_are_saved() {
    vm.loadTimeZones()
    await { vm.timeZones.value != null }
    vm.updateTimeZone(vm.timeZones.value!!.timezones!!.first())
    vm.updateWorkTimeStatus(WeekDay("active", null, null))
    vm.updateWorkTime(WeekDay("active", "monday", listOf(TimeSlot("09:00", "13:00"))))
    val profile = { stub.business.profiles[me.id] }
    await { profile()?.timezone != null && profile()?.workTime == "active" && profile()?.days?.get("monday") != null }
    vm.getSelfBusinessAccountInfo()
    await { vm.businessAccountInfo.value != null }
    val schedule = vm.businessAccountInfo.value!!.workSchedule!!
    assertEquals(listOf("Asia/Ashgabat", "active", "09:00 - 13:00"),
      listOf(schedule.timezone?.name, schedule.workTime, schedule.weekDays!!.single().slots!!.single().toString()))
  }

  @Test
  fun U8_services_list_business_accounts_by_category() {
    val bakery = otherShop(3)
    val list = GlobalContext.get().get<BusinessAccountsListViewModel>()
    list.getUsers()
    await { !list.users.value.isNullOrEmpty() }
    val food = list.users.value!!.single { it.title == "Food" }
    assertTrue(food.users.any { it.user?.username == bakery.username })
  }

  @Test
  fun U9_similar_business_accounts_of_a_category() {
    val salon = otherShop(2)
    otherShop(1)
    val activity = Robolectric.buildActivity(SimilarBusinessAccountsActivity::class.java,
      SimilarBusinessAccountsActivity.newIntent(RuntimeEnvironment.getApplication(), 2, "Beauty")).setup().get()
    await { activity.adapter.items.isNotEmpty() }
    assertEquals(listOf(salon.username), activity.adapter.items.map { it.profile.username })
  }
}
