package org.elvefen.bottomsheets

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.thoughtcrime.securesms.R

/** Area W: the "your chats are secure" sheet opens the security page in the device's language. */
@RunWith(RobolectricTestRunner::class)
class AccountAndMiscJobsTest {
  @Test
  fun W4_security_sheet_opens_the_security_page_in_my_language() {
    val host = Robolectric.buildActivity(AppCompatActivity::class.java)
      .apply { get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar) }.setup().get()
    val sheet = SecurityDescriptionBottomSheet.create()
    sheet.show(host.supportFragmentManager, "security")
    ShadowLooper.idleMainLooper()
    (sheet as DialogFragment).requireView().findViewById<android.view.View>(R.id.moreButton).performClick()
    assertEquals("https://www.chat-app.example/security?lg=" + Locale.getDefault().language, shadowOf(host).nextStartedActivity.dataString)
  }
}
