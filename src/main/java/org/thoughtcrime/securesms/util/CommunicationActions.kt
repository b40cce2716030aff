package org.thoughtcrime.securesms.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.recipients.Recipient
import org.signal.core.util.concurrent.SimpleTask

/** Actions that take the user elsewhere: a web page, a conversation (stands in for the missing host class). */
object CommunicationActions {

  /** Opens the link in the browser; says so when there is none. */
  @JvmStatic
  fun openBrowserLink(context: Context, link: String?) {
    if (link.isNullOrBlank()) return
    try {
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
      Toast.makeText(context, R.string.CommunicationActions_no_browser_found_host, Toast.LENGTH_SHORT).show()
    }
  }

  /** Opens the conversation with the recipient, its composer holding [text] when given. */
  @JvmStatic
  fun startConversation(context: Context, recipient: Recipient, text: String?) {
    SimpleTask.run({
      SignalDatabase.threads.getThreadIdIfExistsFor(recipient.id)
    }) { threadId ->
      val intent = ConversationIntents.createBuilder(context, recipient.id, threadId)
        .withDraftText(text)
        .build()
      context.startActivity(intent)
    }
  }
}
