package org.elvefen.authv2

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.elvefen.authv2.domain.AccountRestriction
import org.elvefen.authv2.ui.AccountBlockedScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.thoughtcrime.securesms.R
import java.util.concurrent.TimeUnit

/** Auth v2 account jobs that need no libsignal (sign-in gateways build account attributes with its native code). */
@RunWith(RobolectricTestRunner::class)
class AuthV2AccountJobsTest {
  private fun ComponentActivity.texts(): List<String> {
    repeat(20) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    val texts = mutableListOf<String>()
    fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }; n.children.forEach(::walk) }
    fun find(v: View) { if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode); if (v is ViewGroup) v.children.forEach(::find) }
    find(window.decorView)
    return texts
  }

  @Test
  fun A8_blocked_screen_shows_the_reason_and_time_left() {
    ShadowChoreographer.setPaused(true)
    val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val unblockAt = System.currentTimeMillis() + 25 * 3_600_000L + 60_000L
    screen.setContent { AccountBlockedScreen(AccountRestriction(reportedBlocked = true, reasonName = "Spam", unblockAtEpochMillis = unblockAt)) }
    val texts = screen.texts()
    assertTrue(texts.toString(), "Spam" in texts)
    assertTrue(texts.toString(), screen.getString(R.string.auth_v2_account_blocked_remaining, 1, 2) in texts)
  }
}
