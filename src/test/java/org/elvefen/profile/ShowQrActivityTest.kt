/*
 * Opens the main screen on the home tab and then the explore tab, taps the QR button and checks
 * that it starts ShowQrActivity. The tap is a real down and up pair sent to the window's decor
 * view at the button's on-screen centre, so a view drawn over the button would receive it instead.
 * The test then shows that activity, reads the pixels of its image view's bitmap and decodes them
 * with ZXing's QR reader, expecting the signed-in user's profile link. AppOnStub is started once
 * for the class and closed after it.
 */
package org.elvefen.profile

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.elvefen.StubJobs.await
import org.elvefen.profile.view.activities.ShowQrActivity
import org.elvefen.testing.AppOnStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * Job W2: the explore tab's QR button shows my profile's link (my username, stored when my profile loaded on the home
 * tab) as a QR code that reads back as that link.
 */
@RunWith(RobolectricTestRunner::class)
class ShowQrActivityTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = AppOnStub.stub.close()
  }

  @Test
  fun W2_the_explore_tabs_qr_button_shows_my_profile_link() {
    val me = AppOnStub.signIn("Anna")
    SignalStore.account().isRegistered = true
    val main = AppOnStub.show(MainActivity::class.java, MainActivity.clearTop(RuntimeEnvironment.getApplication()))
    val tabs = main.findViewById<BottomNavigationView>(R.id.main_bottom_nav)
    // The home tab is selected and settled first: the username that the link needs is stored when
    // the profile loads there, so going straight to explore could show a link without it.
    tabs.selectedItemId = R.id.main_tab_home
    AppOnStub.settle()
    tabs.selectedItemId = R.id.main_tab_explore
    AppOnStub.settle()
    // Tapped where it shows, as a finger does: nothing of the main screen may lie over it.
    val qrButton = await { main.findViewById<View>(R.id.qr_code_btn) }
    // getLocationInWindow fills the array with the x and then the y of the button's top-left
    // corner in window coordinates.
    val at = IntArray(2).also(qrButton::getLocationInWindow)
    // The event lands on the button's centre; for example, a button at (100, 40) that is 80 by 60
    // gets the touch at (140, 70).
    val tap = { action: Int -> MotionEvent.obtain(0, 0, action, at[0] + qrButton.width / 2f, at[1] + qrButton.height / 2f, 0) }
    // The block returns null until an activity has been started, so each pass sends a fresh down
    // and up before it checks again.
    val opened = await {
      listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { main.window.decorView.dispatchTouchEvent(tap(it)) }
      shadowOf(main).nextStartedActivity
    }
    // The safe call means an intent with no component fails the assertion instead of throwing.
    assertEquals(ShowQrActivity::class.java.name, opened.component?.className)
    val screen = AppOnStub.show(ShowQrActivity::class.java, opened)

    // The cast expects a BitmapDrawable; any other drawable throws ClassCastException here.
    val bitmap = (screen.findViewById<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    // A stride equal to the width packs the rows one after another, so pixel (x, y) is at index y
    // * width + x.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // This rejects an all-white image with a plain failure before the decoder is reached.
    assertTrue(pixels.any { it != Color.WHITE })
    // RGBLuminanceSource turns the ARGB ints into luminance, HybridBinarizer thresholds them to
    // black and white, and QRCodeReader decodes the result.
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    assertEquals("https://share.example/users/${me.username}", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
  }
}
