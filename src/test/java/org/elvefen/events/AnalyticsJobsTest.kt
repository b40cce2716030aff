/*
 * Drives two app flows that log analytics and checks their visible results rather than the logged
 * events. In the first, the main screen writes a notification status snapshot to shared
 * preferences and writes a new one when notifications are turned off. In the second, the block
 * sheet blocks a user on the stub backend. Both tests share the app and stub that AppOnStub starts
 * once for the class.
 */
package org.elvefen.events

import android.app.NotificationManager
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import org.elvefen.StubJobs.await
import org.elvefen.block.fragments.BottomSheetBlockAndReport
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.stub
import backend.stub.blocks
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** M3, N3: the app's actions that log to Firebase Analytics (started with the app from the merged manifest) record and run on. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun M3_the_notification_status_and_its_change_are_recorded_as_the_main_screen_shows() {
    // Signing in and marking the account registered must come before MainActivity is built,
    // because the first snapshot is awaited right after setup.
    AppOnStub.signIn("Me")
    SignalStore.account().isRegistered = true
    val app = RuntimeEnvironment.getApplication()
    val stored = app.getSharedPreferences("notification_status_analytics", Context.MODE_PRIVATE)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // await polls until its block returns non-null, so this waits for the first snapshot and keeps
    // its text.
    val first = await { stored.getString("snapshot", null) }

    // Notifications are turned off through the shadow NotificationManager, and then the activity
    // is paused and resumed. In the next line, takeIf makes await skip the unchanged first value
    // and wait for a different snapshot.
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    main.pause().resume()
    assertNotEquals(first, await { stored.getString("snapshot", null)?.takeIf { it != first } })
  }

  @Test
  fun N3_blocking_a_user_logs_its_event_to_firebase_analytics_and_goes_on() {
    val me = AppOnStub.signIn("Me")
    val other = AppOnStub.user("Other")
    val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    // The sheet is shown on a plain AppCompatActivity under tag BLOCK. settle lets the fragment
    // transaction run so that findFragmentByTag can find the sheet.
    BottomSheetBlockAndReport.create(BottomSheetBlockAndReport.BLOCK, other.username, other.id, other.uuid).show(host.supportFragmentManager, "BLOCK")
    settle()
    val sheet = host.supportFragmentManager.findFragmentByTag("BLOCK")!!
    sheet.requireView().findViewById<android.view.View>(R.id.primaryBtn).performClick()
    val status = sheet.requireView().findViewById<android.widget.TextView>(R.id.blockStatus)
    // The test waits for the status text to equal the block_sended string before reading the stub,
    // so the block request has been answered.
    await { status.text.toString().takeIf { it == host.getString(R.string.block_sended) } }
    // The stub's blocks map holds, for each blocking user's id, the set of ids they blocked.
    // Exactly the other user is expected here.
    assertEquals(setOf(other.id), stub.blocks.byUser[me.id])
  }
}
