/*
 * Checks that MiniAppBottomSheet loads a mini app in its WebView. The stub backend is given a
 * launch page for each app key, and the sheet is shown on an AppCompatActivity with a Material
 * Components theme. The shadow WebView then tells which URL and headers were loaded. The second
 * test first shows a sheet for the same app and dismisses it at once, then expects a new sheet to
 * load normally.
 */
package org.elvefen.mini_app

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import backend.stub.miniApps
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Area V: a mini app opens in its sheet's WebView with the launch data the server gave. */
@RunWith(RobolectricTestRunner::class)
class MiniAppJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun V1_mini_app_sheet_loads_the_launch_page_with_its_init_data() {
    val me = signIn("Me")
    stub.miniApps.pages["quiz"] = "https://apps.example/quiz"
    // The theme is set inside apply, before setup, so the activity and the sheet inflate under a
    // Material Components theme.
    val host = Robolectric.buildActivity(AppCompatActivity::class.java)
      .apply { get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar) }.setup().get()
    val sheet = MiniAppBottomSheet.create("quiz")
    sheet.show(host.supportFragmentManager, "mini")
    settle()
    // single fails the test unless the sheet's view holds exactly one WebView.
    val web = shadowOf(sheet.requireView().all(WebView::class.java).single())
    assertEquals("https://apps.example/quiz", web.lastLoadedUrl)
    // initData is sent as a request header, and only its start is compared: user_id with my id,
    // then app_id with the app's key. Anything after that is not checked.
    assertTrue(web.lastAdditionalHttpHeaders["initData"]!!.startsWith("user_id=${me.id}&app_id=quiz"))
  }

  @Test
  fun V1_a_sheet_put_away_while_its_app_was_loading_shows_the_app_when_reopened() {
    signIn("Me")
    stub.miniApps.pages["maps"] = "https://apps.example/maps"
    val host = Robolectric.buildActivity(AppCompatActivity::class.java)
      .apply { get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar) }.setup().get()
    // Put away before the launch data came.
    MiniAppBottomSheet.create("maps").apply { showNow(host.supportFragmentManager, "mini"); dismissNow() }
    // A new sheet under the same tag must still load the maps page once settle has run.
    val sheet = MiniAppBottomSheet.create("maps")
    sheet.show(host.supportFragmentManager, "mini")
    settle()
    // The same single WebView lookup as in the first test, here checking only the loaded URL.
    assertEquals("https://apps.example/maps", shadowOf(sheet.requireView().all(WebView::class.java).single()).lastLoadedUrl)
  }
}
