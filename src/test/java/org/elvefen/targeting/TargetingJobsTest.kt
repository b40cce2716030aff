/*
 * Runs the targeting features end to end. View models are taken from the app's Koin and screens
 * are built with Robolectric, while every request goes to the backend stub, whose stored audiences
 * and campaigns the tests read and seed directly. The stub starts once for the class and is closed
 * after it. Each test instance signs in its own fresh user, so data made in one test does not
 * belong to the user of another. Tests wait on asynchronous state with until or Screen.until, and
 * the promoting test relies on choices saved through one view model being read later by the budget
 * and result screens.
 */
package org.elvefen.targeting

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import backend.stub.BackendStub
import backend.stub.addPost
import backend.stub.targeting
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.TargetAction
import org.elvefen.domain.model.TargetAd
import org.elvefen.openTargetByType
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.request.models.Audience
import org.elvefen.request.models.Campaigns
import org.elvefen.request.models.CreateAudience
import org.elvefen.request.models.CreateCampaign
import org.elvefen.request.models.Prices
import org.elvefen.targeting.advertisement.viewModel.AdvertisementViewModel
import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.data.TargetDetails
import org.elvefen.targeting.statistics.StatisticsActivity
import org.elvefen.targeting.viewModel.NewAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.ResultFragmentViewModel
import org.elvefen.targeting.viewModel.SelectAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingState
import org.elvefen.targeting.webviw.TargetingWebViewActivity
import org.elvefen.testing.AppOnStub
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.stub
import androidx.navigation.fragment.NavHostFragment
import org.elvefen.targeting.view.TargetingActivity
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.show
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
import org.robolectric.shadows.ShadowDialog
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** T1-T5: promoting a post, audiences, my campaigns, their statistics page and ad links, through the app's Koin and the stub. */
@RunWith(RobolectricTestRunner::class)
class TargetingJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * Kept as a field, so JUnit's new instance per test gives every test a new signed-in user,
   * numbered from the stub's counter.
   */
  private val me = StubJobs.signIn("+99365${stub.nextId()}", "Shop")

  /**
   * Creates an audience for Turkmenistan with one region through the view model, waits for
   * success, then returns the stub's stored copy. single fails if the user holds no audience, or
   * several, with this title.
   */
  private fun newAudience(title: String): Audience {
    val vm = koin<NewAudienceFragmentViewModel>()
    vm.createAudience(CreateAudience(title, setOf("TM"), mapOf("TM" to setOf("AH"))))
    until { vm.uiState.value == TargetingState.Success }
    return stub.targeting.audiences.values.single { it.userId == me.id && it.title == title }
  }

  @Test
  fun T1_promoting_a_post_shows_its_total_and_sends_a_campaign_for_moderation_and_T3_lists_it() {
    val post = stub.addPost(me, "new shoes")
    val targeting = koin<TargetingFragmentViewModel>()
    // A fresh user has no audience yet, so the first check must report false.
    targeting.checkAudiences()
    until { targeting.hasAudience.value == false }
    val audience = newAudience("Ashgabat")
    targeting.checkAudiences()
    until { targeting.hasAudience.value == true }
    // The first screens hand their choices on through the shared repository; the budget and result screens take them on.
    targeting.setTargetingDetails(TargetDetails(1, post.id.toLong(), "", ""))
    koin<SelectAudienceFragmentViewModel>().saveSelectedAudience(SelectedAudience(audience.id, audience.title))
    val result = koin<ResultFragmentViewModel>()
    // Someone else's post can't be promoted.
    result.createCampaign(CreateCampaign(stub.addPost(stub.createUser("+99365${stub.nextId()}").first, "x").id.toLong(), audience.id!!, 50, 7, 1, null))
    until { result.uiState.value is TargetingState.Error }
    // The activity is opened for the user's own post. Navigating straight to the budget fragment
    // skips the earlier screens, whose choices were saved above.
    val activity = show(TargetingActivity::class.java, TargetingActivity.newInstance(RuntimeEnvironment.getApplication(), null, "Shop", post.id.toLong()))
    (activity.supportFragmentManager.findFragmentById(R.id.fragment_view) as NavHostFragment).navController.navigate(R.id.budget_fragment)
    settle()
    activity.findViewById<View>(R.id.create_button).performClick()
    settle()
    // After the first tap the screen shows the total. The second tap sends the campaign and the
    // activity finishes.
    assertEquals("350 TMT for 7 days", activity.findViewById<TextView>(R.id.ad_budget_count).text.toString())
    activity.findViewById<View>(R.id.create_button).performClick()
    until { activity.isFinishing }

    // The campaigns list is fetched afresh from the stub. single fails unless exactly the one
    // campaign sent above is there.
    val campaigns = koin<AdvertisementViewModel>().apply { fetchCampaigns() }
    until { campaigns.campaigns.value != null }
    val shown = campaigns.campaigns.value!!.campaigns!!.single()
    assertEquals(listOf("Ashgabat", "2", "350"), listOf(shown.audienceTitle, "${shown.status}", "${shown.prices?.totalBudget}"))
  }

  @Test
  fun T1_a_budget_that_fails_to_load_is_reported_and_leaves_the_screen_usable() {
    val failed = AtomicBoolean()
    // getAndSet returns false on the first call, so the first configs request fails with 500 and
    // every later one returns the stub's configs.
    stub.route("GET", "/api/v1/targeting/configs") { if (failed.getAndSet(true)) stub.json(stub.targeting.configs) else throw BackendStub.Status(500, "down") }
    val activity = show(TargetingActivity::class.java, TargetingActivity.newInstance(RuntimeEnvironment.getApplication(), null, "Shop", stub.addPost(me, "hats").id.toLong()))
    (activity.supportFragmentManager.findFragmentById(R.id.fragment_view) as NavHostFragment).navController.navigate(R.id.budget_fragment)
    // The progress dialog gives way to the error dialog.
    fun titles() = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() }
    // Passes only when the error dialog is the single dialog still showing, so the progress dialog
    // must have been dismissed.
    assertTrue(Screen.until { titles() == listOf(activity.getString(R.string.error)) })
  }

  @Test
  fun T2_audiences_are_created_edited_and_deleted() {
    val audience = newAudience("Mary")
    val edit = koin<NewAudienceFragmentViewModel>()
    edit.getOneAudience(audience.id!!)
    until { edit.oneAudience.value != null }
    // The edit renames the audience and swaps its region for MR, so the list below must show the
    // new title with that region's name.
    edit.editAudience(edit.oneAudience.value!!.copy(title = "Mary city", countryCodes = setOf("TM"), regionCodes = mapOf("TM" to setOf("MR"))))
    until { edit.uiState.value == TargetingState.Success }
    val list = koin<SelectAudienceFragmentViewModel>().apply { fetchSelectedAudiences() }
    until { list.audiences.value != null }
    assertEquals(listOf("Mary city" to listOf("Mary")), list.audiences.value!!.audiences!!.map { it.title to it.regionNames })

    // Deletion is first checked in the stub's store. The list is then fetched again and must come
    // back empty or absent.
    list.deleteAudience(audience.id!!)
    until { stub.targeting.audiences.values.none { it.userId == me.id } }
    list.fetchSelectedAudiences()
    until { list.audiences.value?.audiences.isNullOrEmpty() }
  }

  @Test
  fun T3_an_approved_campaign_is_paid_from_my_campaigns_with_the_texted_code() {
    val audience = newAudience("Mary")
    val id = stub.nextId().toLong()
    // Approved by the moderators, not paid yet.
    stub.targeting.campaigns += me.id to Campaigns(id, createdAt = Instant.now().toString(), status = 3, audienceId = audience.id,
      prices = Prices(70, 10), durationDay = 7, audienceTitle = "Mary")
    val screen = AppOnStub.show(AppSettingsActivity::class.java, AppSettingsActivity.advertisement(RuntimeEnvironment.getApplication()))
    // The seeded campaign is the user's only one, so it fills the first row.
    fun row(): View? = screen.findViewById<RecyclerView>(R.id.items).getChildAt(0)
    assertTrue(Screen.until { row()?.findViewById<View>(R.id.pay)?.isShown == true })
    row()!!.findViewById<View>(R.id.pay).performClick()
    AppOnStub.settle()
    // The stub records the codes texted per phone number, and the last one sent to this user's
    // phone is entered.
    AppOnStub.payWithTextedCode(AppOnStub.shown(screen, PaymentBottomSheet::class.java)!!, me.phone)
    // Paid: the list loads again and shows the campaign active.
    assertTrue(Screen.until(30_000) { row()?.findViewById<TextView>(R.id.status)?.text == "Active" })
    // Once paid, the stub's own record of the campaign moves to status 4.
    assertEquals(4, stub.targeting.campaigns.single { it.second.id == id }.second.status)
  }

  @Test
  fun T4_statistics_page_opens_with_the_token_and_campaign() {
    val activity = Robolectric.buildActivity(StatisticsActivity::class.java,
      StatisticsActivity.newInstance(RuntimeEnvironment.getApplication(), "77")).setup().get()
    val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
    // The page loads from the stub's base URL, with the sign-in token and the campaign id passed
    // as request headers.
    assertEquals("${stub.baseUrl}/webstats", web.lastLoadedUrl)
    assertEquals(SignalStore.account().socialToken, web.lastAdditionalHttpHeaders["Authorization"])
    assertEquals("77", web.lastAdditionalHttpHeaders["campaignId"])
  }

  @Test
  fun T5_an_ad_link_opens_in_the_in_app_browser() {
    val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    // An ad post whose target action is an external URL.
    val ad = Post(5, target = TargetAd("c", "e", TargetAction.EXTERNAL_URL, "https://shop.example/sale"))
    host.openTargetByType(ad, host.supportFragmentManager)
    // The intent started by openTargetByType is used to build the browser activity, which must
    // load the ad's URL.
    val started = shadowOf(host).nextStartedActivity
    val browser = Robolectric.buildActivity(TargetingWebViewActivity::class.java, started).setup().get()
    assertEquals("https://shop.example/sale", shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
  }
}
