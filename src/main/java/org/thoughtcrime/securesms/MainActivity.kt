package org.thoughtcrime.securesms

import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.elvefen.authv2.ui.AuthV2Activity
import org.elvefen.domain.model.ContentSource
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.notifications.push.PushDeepLink
import org.elvefen.notifications.status.NotificationStatusMonitor
import org.elvefen.openPostActivity
import org.elvefen.openProfile
import org.elvefen.profile.link.LinkProfileFetch
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.stories_v2.notifications.StoryNotification
import org.koin.android.ext.android.get
import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * The main screen (stands in for the missing host class): the tabs of
 * [org.thoughtcrime.securesms.main.MainActivityListHostFragment]. Without an account it hands over
 * to sign-in, which comes back here through [clearTop]. A tapped push arrives as the intent's
 * data and opens its story, post (`/posts?id=`) or profile (`/users?id=`, as in the notifications
 * list's links). Each time it shows, the notification status is recorded (analytics). It loads the
 * signed-in user's social profile into the shared [MyProfileViewModel], whose membership the
 * post-limit branch and the sticker store read.
 */
class MainActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!SignalStore.account().isRegistered) {
      // A number kept from an account that is no longer registered is signed in again.
      startActivity(if (SignalStore.account().e164 != null) AuthV2Activity.newIntentForReRegistration(this) else AuthV2Activity.newIntent(this))
      finish()
      return
    }
    setContentView(R.layout.main_activity)
    if (savedInstanceState == null) routeDeepLink(intent)
    LinkProfileFetch.enqueueRoutineRefreshIfNecessary()
    get<MyProfileViewModel>().loadProfileV1(false)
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
    when {
      PushDeepLink.isStoryDestination(uri.toString()) -> StoryNotification.route(this, uri)
      uri.path == "/posts" -> uri.getQueryParameter("id")?.toLongOrNull()
        ?.let { openPostActivity(ContentSource.Single(it), ContentOrigin.NOTIFICATIONS) }
      uri.path == "/users" -> uri.getQueryParameter("id")?.toIntOrNull()?.let { openProfile(it) }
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
