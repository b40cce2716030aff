/*
 * Builds the conversation screen in code and keeps it fed from the database. onCreate reads the
 * recipient and thread id from the extras that ConversationIntents writes. It lays out a toolbar,
 * a message list and a composer, observes the live recipient for the title and avatar, and loads
 * the thread's message bodies on a background task into the shared adapter. send writes a message
 * on a background task and appends its body to the same adapter. Both paths share threadId: -1
 * means no thread is known yet, and the first path that finds or creates one stores it for later
 * sends.
 */
package org.thoughtcrime.securesms.conversation

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.content.IntentCompat
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import org.elvefen.profile.link.LinkProfileFetch
import org.signal.core.util.concurrent.SimpleTask
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.AvatarImageView
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.MessageId
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * The conversation with one recipient (stands in for the missing host screen): the recipient's
 * name and avatar, kept current, the thread's messages, and a composer that starts with the draft
 * text of the intent. A sent message is kept in the thread and becomes its snippet. Opening the
 * chat, and its first message, fetch the recipient's LINK profile card ([LinkProfileFetch]).
 */
class ConversationActivity : BaseActivity() {

  /**
   * Set before anything reads it. When the intent has no recipient, the screen finishes before any
   * view or query uses it.
   */
  private lateinit var recipientId: RecipientId
  /**
   * -1 until a thread is known. The initial load may fill it with an existing thread, and send
   * fills it by creating one, so later sends reuse that thread.
   */
  private var threadId = -1L
  /**
   * Holds the list rows: the loaded bodies first, then each body sent while the screen is open.
   */
  private lateinit var adapter: ArrayAdapter<String>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra becomes UNKNOWN, so the one check below covers both an absent and an unknown
    // recipient.
    recipientId = IntentCompat.getParcelableExtra(intent, ConversationIntents.EXTRA_RECIPIENT, RecipientId::class.java) ?: RecipientId.UNKNOWN
    if (recipientId == RecipientId.UNKNOWN) {
      finish()
      return
    }
    threadId = intent.getLongExtra(ConversationIntents.EXTRA_THREAD_ID, -1L)

    val padding = ViewUtil.dpToPx(this, 8)
    val avatar = AvatarImageView(this)
    val toolbar = Toolbar(this).apply {
      setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
      setNavigationOnClickListener { finish() }
      addView(avatar, Toolbar.LayoutParams(ViewUtil.dpToPx(this@ConversationActivity, 36), ViewUtil.dpToPx(this@ConversationActivity, 36)))
    }
    adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
    val messages = ListView(this).apply { adapter = this@ConversationActivity.adapter }
    val composer = EditText(this).apply {
      hint = getString(R.string.ConversationActivity_message_host)
      // Starts with the draft text from ConversationIntents.withDraftText, or empty when the extra
      // is absent.
      setText(intent.getStringExtra(ConversationIntents.EXTRA_TEXT).orEmpty())
    }
    val send = Button(this).apply {
      text = getString(R.string.ConversationActivity_send_host)
      setOnClickListener { send(composer) }
    }
    val composeRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(padding, padding, padding, padding)
      addView(composer, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
      addView(send, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }
    setContentView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(messages, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(composeRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      }
    )

    val live = Recipient.live(recipientId)
    live.liveData.observe(this) { recipient ->
      toolbar.title = recipient.getDisplayName(this)
      avatar.setImageAvatarWithPlaceHolder(this, toolbar.title.toString(), recipient.id.serialize(), recipient.profileAvatar)
    }
    // The observer is registered before the refresh, so the title and avatar follow whatever the
    // refresh delivers.
    live.refresh()
    LinkProfileFetch.ensureForChatOpen(recipientId)

    SimpleTask.run({
      // A thread id from the intent is used as is. Only a -1 triggers the lookup, and if the
      // lookup also gives -1, no bodies are read and the list stays empty.
      if (threadId == -1L) threadId = SignalDatabase.threads.getThreadIdIfExistsFor(recipientId)
      if (threadId == -1L) emptyList() else SignalDatabase.mms.getMessageBodies(threadId)
    }) { bodies ->
      adapter.clear()
      adapter.addAll(bodies)
    }
  }

  private fun send(composer: EditText) {
    val body = composer.text.toString().trim()
    // Whitespace-only input sends nothing and leaves the composer as it was.
    if (body.isEmpty()) return
    // The composer is cleared at once, before the background write finishes.
    composer.setText("")
    SimpleTask.run({
      val recipient = Recipient.resolved(recipientId)
      if (threadId == -1L) threadId = SignalDatabase.threads.getOrCreateThreadIdFor(recipient)
      val now = System.currentTimeMillis()
      // The snippet below gets the same body and timestamp. The new row id, wrapped in a
      // MessageId, lets LinkProfileFetch check whether this is the thread's first message.
      val messageId = SignalDatabase.mms.insertMessage(threadId, body, now)
      SignalDatabase.threads.updateSnippet(threadId, body, null, now, 0L, true)
      LinkProfileFetch.ensureIfFirstConversationMessage(MessageId(messageId, false), recipient)
      // Returning the body lets the callback append exactly the text that was stored.
      body
    }) { sent -> adapter.add(sent) }
  }
}
