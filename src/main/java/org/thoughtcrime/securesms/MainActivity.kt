package org.thoughtcrime.securesms

import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.elvefen.authv2.ui.AuthV2Activity
import org.elvefen.notifications.push.PushDeepLink
import org.elvefen.notifications.status.NotificationStatusMonitor
import org.elvefen.stories_v2.notifications.StoryNotification
import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * The main screen (stands in for the missing host class): the tabs of
 * [org.thoughtcrime.securesms.main.MainActivityListHostFragment]. Without an account it hands over
 * to sign-in, which comes back here through [clearTop]. A tapped story push arrives as the intent's
 * data and opens the story. Each time it shows, the notification status is recorded (analytics).
 */
class MainActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!SignalStore.account().isRegistered) {
      startActivity(AuthV2Activity.newIntent(this))
      finish()
      return
    }
    setContentView(R.layout.main_activity)
    if (savedInstanceState == null) routeDeepLink(intent)
  }

  override fun onResume() {
    super.onResume()
    NotificationStatusMonitor.refresh(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    routeDeepLink(intent)
  }

  private fun routeDeepLink(intent: Intent) {
    val uri = intent.data ?: return
    if (PushDeepLink.isStoryDestination(uri.toString())) {
      StoryNotification.route(this, uri)
    }
  }

  companion object {
    /** Brings the main screen to the front, closing whatever was opened above it. */
    @JvmStatic
    fun clearTop(context: Context): Intent =
      Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
  }
}
