/*
 * Runs the profile screens under Robolectric by opening real activities, tapping their views and
 * reading back either the widgets or the stub's stores. Each test writes users, posts,
 * memberships, business data, gifts or privacy settings into the stub, then shows a screen. It
 * calls settle() after taps that open sheets or turn pages, and await or Screen.until repeat a
 * check until the expected state shows up on the stub or the screen. Extension helpers at the top
 * find views, fragments nested at any depth, tabs by their view_type argument and started intents.
 * The stub starts once for the class and closes after it, so what one test writes stays for later
 * ones.
 */
package org.elvefen.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.stub.Business
import backend.stub.GiftStore
import backend.stub.addPost
import backend.stub.blocks
import backend.stub.business
import backend.stub.gifts
import backend.stub.messageRequests
import backend.stub.payments
import backend.stub.privacy
import backend.stub.profileDetails
import backend.stub.storage
import clientapi.gifts.v1.CreatePurchaseIntentRequest
import clientapi.gifts.v1.GiftProductType
import clientapi.gifts.v1.SenderVisibility
import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaRendition
import clientapi.posts.v1.PostMediaType
import clientapi.subscriptions.v1.SubscriptionType
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import backend.stub.BackendStub
import java.io.ByteArrayOutputStream
import com.ozcanalasalvar.datepicker.view.datepicker.DatePicker
import java.text.DateFormat
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.koin
import org.elvefen.base.ui.components.RecyclerListView
import org.elvefen.base.ui.components.post.PostViewType
import org.elvefen.openBirthdayEditBottomSheet
import org.elvefen.profile.adapters.GiftAdapter
import org.elvefen.profile.adapters.PostsAdapter
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.view.activities.PostHiddenUsersActivity
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.profile.view.bottomsheets.BirthdayEditBottomSheet
import org.elvefen.profile.view.bottomsheets.ContactUsBottomSheet
import org.elvefen.profile.view.bottomsheets.GenderEditBottomSheet
import org.elvefen.profile.view.bottomsheets.GiftInfoBottomSheet
import org.elvefen.profile.view.bottomsheets.LearnMoreBottomSheet
import org.elvefen.profile.view.bottomsheets.ProfileActionBottomSheet
import org.elvefen.profile.view.bottomsheets.SendRequestBottomSheet
import org.elvefen.profile.view.fragments.ProfilePagerFragment
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.profile.viewmodel.ProfileViewModel
import org.elvefen.profile.viewmodel.sendMessageAnswer
import org.elvefen.request.models.Address
import org.elvefen.request.models.ContactsBirthdayResponse
import org.elvefen.request.models.Geolocation
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.TimeSlot
import org.elvefen.request.models.WeekDay
import kotlinx.coroutines.runBlocking
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.show
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.contacts.avatars.ResourceContactPhoto
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.conversation.ConversationActivity
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.profiles.AvatarHelper
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.profiles.manage.ManageProfileActivity
import org.whispersystems.signalservice.api.push.ACI

/** Area E: the profile screens as openProfile starts them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
  /**
   * One stub serves every test in the class, started by AppOnStub.start and closed after the last
   * test.
   */
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
  /**
   * Walks the fragments depth first, adding each child manager's fragments, so sheets shown from
   * nested fragments are found too.
   */
  private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }
  /**
   * single() fails when the sheet is missing or shown more than once.
   */
  private inline fun <reified T : Fragment> ProfileActivity.sheet(): T = supportFragmentManager.all().filterIsInstance<T>().single()
  /**
   * Calls the item click listener directly, passing the child at index position as the tapped
   * view.
   */
  private fun RecyclerListView.tap(position: Int) = onItemClickListener!!.onItemClick(getChildAt(position), position)
  /**
   * Clicks the view and returns the intent it started, taking it off the shadow's queue.
   */
  private fun ProfileActivity.tap(view: View): Intent { view.performClick(); return shadowOf(this).nextStartedActivity }
  private fun app() = RuntimeEnvironment.getApplication()

  /** What the profile tab of [type] lists. */
  private fun ProfileActivity.tab(type: PostViewType) = supportFragmentManager.all().filterIsInstance<ProfilePagerFragment>()
    .single { it.requireArguments().getInt("view_type") == type.ordinal }.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter

  @Test
  fun E1_E3_another_users_profile_shows_name_counts_posts_and_videos() {
    val me = signIn("Me")
    val author = AppOnStub.user("Anna")
    stub.addPost(author, "hello")
    // Adding a VIDEO medium to this post alone is why only it appears in the ReelsGrid tab.
    stub.addPost(author, "a video").medias += PostMedia(PostMediaType.POST_MEDIA_TYPE_VIDEO, 0, 720, 1280, "9:16",
      "${stub.baseUrl}/storage/none", listOf(PostMediaRendition("original", "${stub.baseUrl}/storage/none")), okio.ByteString.EMPTY)
    me.following += author.id
    val screen = show(ProfileActivity::class.java,
      ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), author.id, null, null))
    assertEquals("Anna", screen.text(R.id.name))
    assertEquals(listOf("2", "1", "0"), listOf(R.id.postsCount, R.id.followersCount, R.id.followingsCount).map { screen.text(it) })
    assertEquals(listOf("a video", "hello"), (screen.tab(PostViewType.Grid) as PostsAdapter).items.map { it.description })
    // Turns the pager to page 1 so the ReelsGrid fragment has a view for tab() to read.
    screen.findViewById<ViewPager2>(R.id.profileViewPager).currentItem = 1; settle()
    assertEquals(listOf("a video"), (screen.tab(PostViewType.ReelsGrid) as PostsAdapter).items.map { it.description })
  }

  @Test
  fun E2_own_profile_shows_my_name_and_counts() {
    val me = signIn("Meret")
    stub.addPost(me, "mine")
    // A null user id with isSelf opens my own profile.
    val screen = show(ProfileActivity::class.java,
      ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), null, null, null, isSelf = true))
    assertEquals("Meret", screen.text(R.id.name))
    assertEquals("1", screen.text(R.id.postsCount))
  }

  /**
   * Friend exists but is not blocked, so only Pest may show; the screen opens from the intent
   * started by the blocked-users settings entry.
   */
  @Test
  fun E10_blocked_users_screen_lists_whom_i_blocked() {
    val me = signIn("Me")
    val pest = AppOnStub.user("Pest")
    AppOnStub.user("Friend")
    stub.blocks.byUser[me.id] = mutableSetOf(pest.id)
    val screen = show(PostHiddenUsersActivity::class.java, shadowOf(AppOnStub.settingsEntry(R.string.AppSettingsFragment__blocked_users)).nextStartedActivity)
    // Collects every UsersAdapter on screen and flattens them, so the check does not depend on how
    // many lists hold users.
    val list = screen.window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter as? UsersAdapter }
    assertEquals(listOf("Pest"), list.flatMap { a -> a.items.map { it?.profileName } })
  }

  @Test
  fun E4_gender_and_birthday_edited_from_edit_profile_are_saved_and_shown() {
    val me = signIn("Me")
    val profile = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), null, null, null, isSelf = true))
    val edit = show(ManageProfileActivity::class.java, profile.tap(profile.findViewById(R.id.editButton)))
    // A row is the one TextView whose text starts with its label, for example "Gender: Female" for
    // profile_gender.
    fun row(label: Int) = edit.window.decorView.all(TextView::class.java).single { it.text.startsWith(edit.getString(label)) }
    row(R.string.profile_gender).performClick(); settle()
    val gender = edit.supportFragmentManager.fragments.filterIsInstance<GenderEditBottomSheet>().single().requireView()
    gender.findViewById<View>(R.id.genderFemale).performClick()
    gender.findViewById<View>(R.id.save).performClick()
    // Waits for the gender to reach the stub before the birthday is edited, so the two saves do
    // not overlap.
    await { stub.profileDetails.gender[me.id] }
    row(R.string.profile_birthday).performClick(); settle()
    // 15 January 2000 at the current time of day; that same instant in seconds is what the stub
    // must hold.
    val born = Calendar.getInstance().apply { set(2000, Calendar.JANUARY, 15) }
    val birthday = edit.supportFragmentManager.fragments.filterIsInstance<BirthdayEditBottomSheet>().single().requireView()
    birthday.findViewById<DatePicker>(R.id.datePicker).setDate(born.timeInMillis)
    birthday.findViewById<View>(R.id.save).performClick()
    await { stub.profileDetails.birthday[me.id] }
    settle()
    val saved = runBlocking { koin<MyProfileViewModel>().repository.getMyProfile(refresh = true) }
    // The refreshed profile reports the Female choice as 2 and the birthday as whole epoch
    // seconds, so the millis are divided by 1000.
    assertEquals(2 to born.timeInMillis / 1000, saved.gender to saved.birthday)
    assertEquals(listOf("Gender: Female", "Birthday: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(born.time)),
      listOf(row(R.string.profile_gender).text.toString(), row(R.string.profile_birthday).text.toString()))
  }

  @Test
  fun E6_follow_button_on_a_profile_follows_on_the_server() {
    val me = signIn("Me")
    val author = AppOnStub.user("Anna")
    val screen = show(ProfileActivity::class.java,
      ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), author.id, null, null))
    screen.findViewById<TextView>(R.id.followButton).performClick()
    // Sleeps 300 ms for the follow call, then settles the UI before reading both the stub and the
    // button text.
    Thread.sleep(300); AppOnStub.settle()
    assertEquals(setOf(author.id), me.following.toSet())
    assertEquals(screen.getString(R.string.un_subscribe), screen.text(R.id.followButton))
  }

  @Test
  fun E5_edit_opens_manage_profile_and_a_mail_in_about_opens_mail() {
    val me = signIn("Me")
    stub.profileDetails.about[me.id] = "Write to me@mail.tm"
    val screen = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), null, null, null, isSelf = true))
    val edit = screen.tap(screen.findViewById(R.id.editButton))
    assertEquals(ManageProfileActivity::class.java.name, edit.component?.className)
    // The edit screen must stay open once shown, not just be started.
    assertFalse(show(ManageProfileActivity::class.java, edit).isFinishing)
    val about = screen.findViewById<TextView>(R.id.about)
    (about.text as Spanned).getSpans(0, about.text.length, ClickableSpan::class.java).single().onClick(about)
    val mail = shadowOf(screen).nextStartedActivity
    assertEquals(Intent.ACTION_SENDTO, mail.action)
    assertArrayEquals(arrayOf("me@mail.tm"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
  }

  @Test
  fun E7_a_business_profile_shows_its_category_and_opens_mail_social_map_and_call_from_its_data() {
    signIn("Me")
    val shop = AppOnStub.user("Shop")
    // A Business membership that runs out an hour from now makes Shop a business profile.
    stub.payments.memberships[shop.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS to Instant.now().plusSeconds(3600)))
    stub.business.profiles[shop.id] = Business.Profile().apply {
      categoryId = 1
      // Two contacts, each keyed by its own number; the contact sheet's position 1 is the second
      // one.
      listOf("99365000001", "99365000002").forEach { contacts[it] = it }
      socials = SocialContacts(instagram = "@shop", email = "shop@mail.tm")
      address = Address("Main St 1", Geolocation(37.9f, 58.4f))
    }
    // CALL_PHONE is granted before the screen opens so tapping a number starts a call intent.
    shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE)
    val screen = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), shop.id, null, null))
    screen.findViewById<View>(R.id.learnMoreButton).performClick(); settle()
    val learnMore = screen.sheet<LearnMoreBottomSheet>().requireView()
    assertEquals("Shops", learnMore.findViewById<TextView>(R.id.category).text.toString())
    val opened = listOf(R.id.mail, R.id.instagram, R.id.location).map { screen.tap(learnMore.findViewById(it)) }
    screen.findViewById<View>(R.id.contactButton).performClick(); settle()
    screen.sheet<ContactUsBottomSheet>().requireView().findViewById<RecyclerListView>(R.id.items).tap(1)
    val call = shadowOf(screen).nextStartedActivity
    // Mail carries the address in EXTRA_EMAIL rather than in the mailto: URI, the Instagram handle
    // loses its @, the geo URI joins lat,lon with the address as q, and the number is shown with a
    // plus and spaces.
    assertEquals(listOf("mailto:", "instagram://user?username=shop", "geo:37.9,58.4?q=Main St 1", "tel:+993 65 000002"),
      (opened + call).map { it.dataString })
    assertArrayEquals(arrayOf("shop@mail.tm"), opened[0].getStringArrayExtra(Intent.EXTRA_EMAIL))
  }

  @Test
  fun E7_a_shops_hours_in_local_time_use_todays_offset_of_the_device_zone() {
    // The default zone is swapped here and restored in finally, so later tests see the original
    // zone.
    val zone = TimeZone.getDefault()
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu")) // +05:45 now, +05:30 in 1970
    try {
      signIn("Me")
      val shop = AppOnStub.user("Shop")
      stub.payments.memberships[shop.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS to Instant.now().plusSeconds(3600)))
      // One Monday slot, 09:00-13:00, is stored for the shop.
      stub.business.profiles[shop.id] = Business.Profile().apply { workTime = "active"; days["monday"] = WeekDay("active", "monday", listOf(TimeSlot("09:00", "13:00"))) }
      val screen = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), shop.id, null, null))
      screen.findViewById<View>(R.id.learnMoreButton).performClick(); settle()
      val sheet = screen.sheet<LearnMoreBottomSheet>().requireView()
      // Opens the work-time section, then switches it to local time.
      listOf(R.id.workTimeConstraint, R.id.localTime).forEach { sheet.findViewById<View>(it).performClick(); settle() }
      // 09:00 plus today's +05:45 is 14:45, and 13:00 gives 18:45. The 1970 offset of +05:30 would
      // give 14:30-18:30 instead.
      assertEquals(listOf("14:45-18:45"), sheet.findViewById<View>(R.id.items).all(TextView::class.java).filter { it.id == R.id.work_time }.map { it.text.toString() })
    } finally { TimeZone.setDefault(zone) }
  }

  @Test
  fun E6_the_profile_menu_kept_through_a_rotation_still_shares_the_profile() {
    signIn("Me")
    val anna = AppOnStub.user("Anna")
    // Built with a controller so the activity can be recreated while its menu sheet is open.
    val controller = Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.newIntent(app(), anna.id, null, null)).setup()
    settle()
    controller.get().findViewById<View>(R.id.more).performClick(); settle()
    // After the recreate, the sheet found below is the one restored into the new activity, and its
    // share button must still work.
    val screen = controller.recreate().get().also { settle() }
    screen.sheet<ProfileActionBottomSheet>().requireView().findViewById<View>(R.id.shareButton).performClick()
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
  }

  /**
   * Ann sends Bob a request, then the test signs in as Bob, finds the request id on Ann's profile
   * and answers it twice.
   */
  @Test
  fun E8_a_message_request_sent_from_a_profile_is_allowed_by_its_user() = runBlocking {
    val me = signIn("Ann")
    val bob = AppOnStub.user("Bob")
    val screen = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), bob.id, null, null))
    screen.findViewById<View>(R.id.messageButton).performClick(); settle()
    screen.sheet<SendRequestBottomSheet>().requireView().findViewById<View>(R.id.requestButton).performClick()
    val request = await { stub.messageRequests.between(me.id, bob.id) }
    StubJobs.signIn(bob.phone, bob.name)
    val vm = koin<ProfileViewModel>()
    vm.loadProfile(me.id, null, null)
    val id = await { vm.profileData.value?.messageRequestId }
    var allowed: Boolean? = null
    var again: Boolean? = null
    // Both answers run inside runBlocking and are checked right after; the first (1) reports true,
    // the second (2) reports false, and the stub's request status is compared with 3.
    vm.sendMessageAnswer(1, id.toLong()) { allowed = it }
    vm.sendMessageAnswer(2, id.toLong()) { again = it }
    assertEquals(listOf(true, false, 3), listOf(allowed, again, request.status))
  }

  /** My profile's gifts tab with its first gift tapped: the screen and the gift's sheet. */
  private fun myFirstGiftSheet(): Pair<ProfileActivity, View> {
    val screen = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), null, null, null, isSelf = true))
    // Page 3 is the gifts tab.
    screen.findViewById<ViewPager2>(R.id.profileViewPager).currentItem = 3; settle()
    // Waits until a gift list has items before tapping; assertTrue fails if that never happens.
    assertTrue(Screen.until { screen.window.decorView.all(RecyclerListView::class.java).any { it.adapter is GiftAdapter && it.adapter!!.itemCount > 0 } })
    screen.window.decorView.all(RecyclerListView::class.java).single { it.adapter is GiftAdapter }.tap(0); settle()
    return screen to screen.sheet<GiftInfoBottomSheet>().requireView()
  }

  @Test
  fun E9_E3_my_gift_is_dated_hidden_and_unhidden_in_its_sheet_and_the_tabs_switch_shows_and_changes_my_gifts_privacy() {
    val me = signIn("Me")
    // gifts_visibility starts at 0, which is why the hide_gifts switch below must be checked.
    stub.privacy.byUser[me.id] = JsonObject().apply { addProperty("gifts_visibility", 0) }
    val giver = AppOnStub.user("Giver")
    val product = stub.payments.products.first { it.type == SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM }
    val paid = GiftStore.Intent("1", giver.id, CreatePurchaseIntentRequest(me.id.toLong(), "Happy birthday",
      SenderVisibility.SENDER_VISIBILITY_VISIBLE, product_type = GiftProductType.GIFT_PRODUCT_TYPE_PREMIUM, product_id = product.id),
      product, Instant.now()).apply { paidAt = Instant.now() }
    val gift = GiftStore.Gift(stub.nextId(), paid, me.id).also { stub.gifts.gifts += it }
    val (screen, sheet) = myFirstGiftSheet()
    assertTrue(sheet.findViewById<TextView>(R.id.date).text.startsWith(SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(Date())))
    // Two rounds of hide_icon and then hide_one_gift; await returns the gift's pair only once it
    // equals the expected one, so the first round must give 2/true and the second 1/false.
    val states = listOf(2 to true, 1 to false).map {
      sheet.findViewById<View>(R.id.hide_icon).performClick()
      sheet.findViewById<View>(R.id.hide_one_gift).performClick()
      await { (gift.visibility to gift.hidden).takeIf { s -> s == it } }
    }
    assertEquals(listOf(2 to true, 1 to false), states)
    val hideGifts = screen.findViewById<CompoundButton>(R.id.hide_gifts)
    assertTrue(hideGifts.isChecked)
    hideGifts.performClick()
    // Clicking the switch must change the stored gifts_visibility to 1.
    await { stub.privacy.byUser[me.id]?.get("gifts_visibility")?.asInt?.takeIf { it == 1 } }
  }

  @Test
  fun E9_my_gifts_sheet_shows_the_minute_it_was_paid_with_its_fraction_read_as_microseconds() {
    val me = signIn("Me")
    val product = stub.payments.products.first { it.type == SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM }
    // Paid at a whole minute plus 987 654 000 ns, that is .987654 s. Read as milliseconds, 987654
    // would add about 16.5 minutes, and HH:mm would move to another minute.
    val paidAt = Instant.now().truncatedTo(ChronoUnit.MINUTES).plusNanos(987_654_000)
    stub.gifts.gifts += GiftStore.Gift(stub.nextId(), GiftStore.Intent("1", AppOnStub.user("Giver").id, CreatePurchaseIntentRequest(me.id.toLong(),
      "Hi", product_type = GiftProductType.GIFT_PRODUCT_TYPE_PREMIUM, product_id = product.id), product, paidAt).apply { this.paidAt = paidAt }, me.id)
    assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date.from(paidAt)),
      myFirstGiftSheet().second.findViewById<TextView>(R.id.date).text.takeLast(5).toString())
  }

  @Test
  fun E9_a_gift_givers_icon_avatar_is_inset_in_its_circle_from_its_first_layout() {
    val avatar = ResourceContactPhoto(R.drawable.ic_fluent_person_14, R.drawable.ic_fluent_person_14)
      .asDrawable(app(), AvatarColor.UNKNOWN, false) as LayerDrawable
    avatar.setBounds(0, 0, 100, 100)
    // On 100x100 bounds the icon layer is inset by 20 on each side, a centred 60x60 square.
    assertEquals(Rect(20, 20, 80, 80), avatar.getDrawable(1).bounds)
  }

  @Test
  fun E4_E12_a_birthday_set_in_its_sheet_is_a_contacts_birthday_offered_and_cancelled_and_the_banner_follows_its_preference() {
    // Friend sets a birthday on today's UTC month and day, so Friend's birthday is today when Me
    // later looks up contacts.
    val friend = signIn("Friend")
    val today = LocalDate.now(ZoneOffset.UTC)
    val own = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), null, null, null, isSelf = true))
    own.openBirthdayEditBottomSheet(own.supportFragmentManager, "birthday"); settle()
    val picker = own.sheet<BirthdayEditBottomSheet>().requireView()
    // Android's DatePicker counts months from 0, so monthValue is lowered by 1.
    picker.all(android.widget.DatePicker::class.java).single().updateDate(2000, today.monthValue - 1, today.dayOfMonth)
    picker.findViewById<View>(R.id.save).performClick()
    await { stub.profileDetails.birthday[friend.id] }
    signIn("Me")
    val other = AppOnStub.user("Other")
    // Other's birthday is ten days away, so only Friend is due today.
    stub.profileDetails.birthday[other.id] = today.plusDays(10).withYear(1990).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
    listOf(friend, other).forEach { user ->
      SignalDatabase.recipients.setSystemContactName(SignalDatabase.recipients.getOrInsertFromServiceId(ACI(UUID.fromString(user.uuid))), user.name)
    }
    val vm = koin<MyProfileViewModel>()
    val day = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
    vm.loadContactsBirthdayAndInsertDB()
    // Birthdays are read back by today's date as dd-MM-yyyy; the wait ends once today's list has
    // any entry.
    await { runBlocking { vm.repository.getAllBirthdayContacts(day) }.takeIf { it.isNotEmpty() } }
    var offered: ContactsBirthdayResponse? = null
    vm.getGiftOrBuyPremium { offered = it }
    assertEquals(friend.id, await { offered }.userId)
    vm.cancelBirthday(offered!!, isChat = false)
    // Cancelling Friend's birthday must empty today's list.
    await { runBlocking { vm.repository.getAllBirthdayContacts(day) }.takeIf { it.isEmpty() } }
    assertTrue(vm.shouldShowNewYearBanner(null))
    vm.saveNewYearBannerDismissed(null)
    // After the dismissal is saved, the banner must no longer show.
    assertFalse(vm.shouldShowNewYearBanner(null))
  }

  @Test
  fun E4_a_birthday_saved_without_moving_the_picker_is_the_date_it_shows() {
    val me = signIn("Me")
    val own = show(ProfileActivity::class.java, ProfileActivity.newIntent(app(), null, null, null, isSelf = true))
    own.openBirthdayEditBottomSheet(own.supportFragmentManager, "birthday"); settle()
    // The picker opens 18 years before now; the saved value must be within 60 seconds of that.
    val shown = Calendar.getInstance().apply { add(Calendar.YEAR, -18) }.timeInMillis / 1000
    own.sheet<BirthdayEditBottomSheet>().requireView().findViewById<View>(R.id.save).performClick()
    assertEquals(shown.toDouble(), await { stub.profileDetails.birthday[me.id] }.toDouble(), 60.0)
  }

  /** The chats tab of the main screen, with a thread with [user] (their recipient by chat uuid and phone, as a message leaves it). */
  private fun chatsWith(user: BackendStub.User, registered: Boolean): MainActivity {
    // Merges the chat uuid and the phone into one recipient, as a received message would, and
    // gives it a thread so the chats tab lists it.
    val id = SignalDatabase.recipients.getAndPossiblyMerge(ACI(UUID.fromString(user.uuid)), user.phone, false)
    // Only a registered recipient gets its ACI marked; E11's two tests use both cases.
    if (registered) SignalDatabase.recipients.markRegistered(id, ACI(UUID.fromString(user.uuid)))
    SignalDatabase.threads.getOrCreateThreadIdFor(Recipient.resolved(id))
    // Set before MainActivity is shown.
    SignalStore.account().isRegistered = true
    return show(MainActivity::class.java, MainActivity.clearTop(app()))
  }

  /** Taps the thread with [user] in the chats tab: the chat's toolbar. */
  private fun MainActivity.openChat(user: BackendStub.User): Toolbar {
    // Picks the row whose name text equals the user's phone number.
    findViewById<RecyclerView>(R.id.conversation_list).children
      .first { it.findViewById<TextView>(R.id.conversation_list_item_name).text == user.phone }.performClick()
    return show(ConversationActivity::class.java, shadowOf(this).nextStartedActivity).window.decorView.all(Toolbar::class.java).single()
  }

  @Test
  fun E11_a_chat_opened_from_the_chats_tab_shows_the_name_and_avatar_of_the_users_social_card() {
    signIn("Me")
    val friend = AppOnStub.user("Card Friend")
    // Three bytes are stored as the avatar file, and the friend's avatar URL points at them.
    stub.storage.files["avatars/card"] = ByteArrayOutputStream().apply { write(byteArrayOf(1, 2, 3)) }
    friend.avatar = "${stub.baseUrl}/storage/avatars/card"
    val toolbar = chatsWith(friend, registered = false).openChat(friend)
    assertTrue(Screen.until(30_000) { toolbar.title?.toString() == "Card Friend" })
    val id = SignalDatabase.recipients.getByE164(friend.phone).get()
    // Both checks must hold: the recipient keeps the card's avatar URL and its avatar file is
    // saved.
    assertTrue(Screen.until(30_000) { Recipient.resolved(id).profileAvatar == friend.avatar && AvatarHelper.hasAvatar(app(), id) })
  }

  @Test
  fun E11_a_routine_batch_that_meets_an_error_answer_ends_and_a_chat_opened_then_fetches_the_card() {
    signIn("Me")
    val friend = AppOnStub.user("Card Friend")
    var batches = 0
    // Every cards batch is counted and answered with 503.
    stub.route("POST", "/api/v1/accounts/cards") { batches++; throw BackendStub.Status(503, "unavailable") }
    val main = chatsWith(friend, registered = true)
    // The first batch must hit the error before the chat opens.
    assertTrue(Screen.until(30_000) { batches == 1 })
    settle()
    val toolbar = main.openChat(friend)
    // Opening the chat must still fetch the card and show the name, even though the batch failed.
    assertTrue(Screen.until(30_000) { toolbar.title?.toString() == "Card Friend" })
  }
}
