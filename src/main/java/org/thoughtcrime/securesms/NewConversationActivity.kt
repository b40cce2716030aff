package org.thoughtcrime.securesms

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import org.signal.core.util.concurrent.SimpleTask
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.recipients.Recipient

/**
 * Starts a chat: lists the device's contacts known to the app and opens the conversation with the
 * one tapped, creating its thread when there is none yet.
 */
class NewConversationActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTitle(R.string.NewConversationActivity__new_message)
    val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mutableListOf())
    val list = ListView(this).apply { this.adapter = adapter }
    setContentView(list)

    SimpleTask.run({
      SignalDatabase.recipients.getSystemContacts().map { id ->
        val record = SignalDatabase.recipients.getRecord(id)
        id to (listOf(record.systemProfileName.toString(), record.profileName.toString(), record.username.orEmpty(), record.e164.orEmpty())
          .firstOrNull { it.isNotBlank() } ?: getString(R.string.ConversationActivity_unknown_host))
      }.sortedBy { it.second.lowercase() }
    }) { contacts ->
      adapter.clear()
      adapter.addAll(contacts.map { it.second })
      list.setOnItemClickListener { _, _, position, _ ->
        val recipientId = contacts[position].first
        SimpleTask.run({ SignalDatabase.threads.getOrCreateThreadIdFor(Recipient.resolved(recipientId)) }) { threadId ->
          startActivity(ConversationIntents.createBuilder(this, recipientId, threadId).build())
          finish()
        }
      }
    }
  }
}
