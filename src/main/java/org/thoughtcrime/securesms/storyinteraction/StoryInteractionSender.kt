package org.thoughtcrime.securesms.storyinteraction

import android.content.Context
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.databaseprotos.StoryInteraction
import org.thoughtcrime.securesms.recipients.Recipient

/**
 * Sends a story reply, reaction or forward to a 1:1 chat: the message goes into the recipient's
 * thread (created if needed) with the story's segment id, and becomes the thread's snippet.
 */
object StoryInteractionSender {

  @JvmStatic
  fun send(context: Context, recipient: Recipient, interaction: StoryInteraction): Completable =
    Completable.fromAction {
      val body = when (interaction.interactionKind) {
        StoryInteraction.InteractionKind.INTERACTION_KIND_REACTION -> interaction.emoji
        else -> interaction.body
      }
      val now = System.currentTimeMillis()
      SignalDatabase.runInTransaction {
        val threadId = SignalDatabase.threads.getOrCreateThreadIdFor(recipient)
        SignalDatabase.mms.insertStoryInteraction(threadId, body, interaction.segmentId, now)
        SignalDatabase.threads.updateSnippet(threadId, body, null, now, 0L, true)
        SignalDatabase.threads.setMeaningfulMessages(threadId, true)
      }
    }.subscribeOn(Schedulers.io())
}
