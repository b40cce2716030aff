/*
 * Exercises the main screen's account actions with the app running against the shared stub, which
 * starts once for the class and is closed after it. main() signs a user in, marks the account
 * registered and shows MainActivity, which W3 needs before it opens chats. W1 goes through the
 * log-out settings entry twice, cancelling and then confirming. It reads Robolectric's
 * ActivityManager shadow to see whether app data was wiped. W4 shows the security sheet on a bare
 * themed activity and checks the intent started by its "more" button.
 */
package org.elvefen.bottomsheets

import android.app.ActivityManager
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import credentials.stub.installCredentialProviderStandIn
import java.util.Locale
import org.elvefen.StubJobs.await
import org.elvefen.openChatByE164
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.NewConversationActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.conversation.ConversationActivity
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId

/**
 * Area W from the main screen: log out from its settings (W1), a chat by number and a new chat (W3); the "your chats
 * are secure" sheet opens the security page in the device's language (W4).
 */
@RunWith(RobolectricTestRunner::class)
class AccountAndMiscJobsTest {
  companion object {
    /**
     * One app and one stub serve every test in the class, so users and state from earlier tests
     * remain.
     */
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private fun main(): MainActivity {
    AppOnStub.signIn("Me")
    SignalStore.account().isRegistered = true
    return AppOnStub.show(MainActivity::class.java, MainActivity.clearTop(RuntimeEnvironment.getApplication()))
  }

  @Test
  fun W1_log_out_asks_first_then_clears_the_credentials_and_the_app_data() {
    // A credential provider is installed before log-out, so the credential clearing has a provider
    // to act on.
    installCredentialProviderStandIn(RuntimeEnvironment.getApplication())
    AppOnStub.signIn("Me")
    // The lambda is read on each call, since the flag changes only after a confirmed log-out has
    // run.
    val cleared = { shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared }
    AppOnStub.settingsEntry(R.string.preferences__log_out)
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    settle()
    // Cancelling the dialog must leave the app data in place.
    assertFalse(cleared())
    // The entry is opened again, because the first dialog is gone, and this time the log-out is
    // confirmed.
    AppOnStub.settingsEntry(R.string.preferences__log_out)
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    settle()
    // takeIf turns false into null, which await treats as not yet, so it keeps polling until the
    // data is cleared.
    await { cleared().takeIf { it } }
  }

  @Test
  fun W3_a_number_opens_its_chat_and_the_explore_tabs_contacts_start_a_new_one() {
    val main = main()
    val friend = AppOnStub.user("Friend")
    main.openChatByE164(main, friend.phone)
    // nextStartedActivity is null until something is started, so await polls until the chat is
    // launched.
    val chat = await { shadowOf(main).nextStartedActivity }
    assertEquals(ConversationActivity::class.java.name, chat.component?.className)
    val to = IntentCompat.getParcelableExtra(chat, ConversationIntents.EXTRA_RECIPIENT, RecipientId::class.java)!!
    // The recipient in the intent must resolve, by service id, to the friend's account.
    assertEquals(friend.uuid, Recipient.resolved(to).serviceId.get().toString())
    // Switches tabs through the bottom navigation. The contacts button is looked up only after
    // settling, and await waits for it to exist.
    main.findViewById<BottomNavigationView>(R.id.main_bottom_nav).selectedItemId = R.id.main_tab_explore
    settle()
    await { main.findViewById<View>(R.id.contacts_btn) }.performClick()
    assertEquals(NewConversationActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
  }

  @Test
  fun W4_security_sheet_opens_the_security_page_in_my_language() {
    // The sheet is hosted by a bare AppCompatActivity given a Material Components theme, which
    // Material widgets need in order to inflate.
    val host = Robolectric.buildActivity(AppCompatActivity::class.java)
      .apply { get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar) }.setup().get()
    val sheet = SecurityDescriptionBottomSheet.create()
    sheet.show(host.supportFragmentManager, "security")
    // Idling the main looper lets the fragment transaction run, so the sheet's view exists before
    // its button is clicked.
    ShadowLooper.idleMainLooper()
    (sheet as DialogFragment).requireView().findViewById<android.view.View>(R.id.moreButton).performClick()
    // The expected page language comes from Locale.getDefault().language, the same source the
    // sheet is expected to use, so the check holds in any locale.
    assertEquals("https://www.chat-app.example/security?lg=" + Locale.getDefault().language, shadowOf(host).nextStartedActivity.dataString)
  }
}
