/*
 * Keeps the local conversation thread of the Guests recipient in line with a count.
 * updateGuestsThread finds or inserts the recipient for GUESTS_UUID, names it, marks it
 * registered, gets or creates its thread, then writes a fixed snippet, a date and the unread
 * count. refreshGuestCounts gets the total from the injected ActivitiesStateHolder on an IO
 * coroutine and passes it to updateGuestsThread. markAsRead marks the same thread read and
 * rewrites the snippet while keeping the stored date. Each method catches Exception and only logs
 * it, so callers never see a failure.
 */
package org.elvefen.guests.repository

import android.content.Context
import android.database.CursorWindowAllocationException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elvefen.guests.viewmodels.ActivitiesStateHolder
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.recipients.Recipient
import org.whispersystems.signalservice.api.push.ServiceId

object GuestsThreadRepository : KoinComponent {
    
    private val TAG = Log.tag(GuestsThreadRepository::class.java)
    
    // Fixed UUID identifying the Guests thread recipient
    val GUESTS_UUID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000002")

    // Inject via KoinComponent
    private val activitiesStateHolder: ActivitiesStateHolder by inject()
    
    /**
     * The count becomes the thread's unread increment, and it also decides whether the thread date
     * moves to now.
     */
    fun updateGuestsThread(context: Context, count: Int) {
        try {
            val threadDatabase = SignalDatabase.threads()
            val recipientDatabase = SignalDatabase.recipients()
            
            // Wrap UUID as ServiceId for RecipientDatabase
            val guestsServiceId = ServiceId.from(GUESTS_UUID)
            // If ServiceId.from returns null, the !! throws; the outer catch then logs the error
            // and skips the update.
            val recipientId = recipientDatabase.getOrInsertFromServiceId(guestsServiceId!!)

            // The display name is rewritten from the string resource on every call, not only when
            // the recipient is first inserted.
            recipientDatabase.setSystemContactName(
                recipientId,
                context.getString(R.string.guests_and_activities)
            )
            recipientDatabase.markRegistered(recipientId, guestsServiceId)
            // Refreshes the live recipient, so it carries the name and registration just written
            // before Recipient.resolved is used below.
            Recipient.live(recipientId).refresh()

            // If this allocation failure occurs, the method logs and returns early, and the
            // snippet and unread count are left unchanged.
            val threadId = try {
                threadDatabase.getOrCreateThreadIdFor(Recipient.resolved(recipientId))
            } catch (e: CursorWindowAllocationException) {
                Log.e(TAG, "CursorWindowAllocationException in updateGuestsThread, skipping update", e)
                return
            }
            
            Log.i(TAG, "updateGuestsThread: count=$count, threadId=$threadId")
            
            threadDatabase.setMeaningfulMessages(threadId, true)
            
            val snippet = context.getString(R.string.guests_subtitle_no_new)
            val currentUnreadCount = threadDatabase.getUnreadMessageCount(threadId)
            // With count 3 and 0 stored unread, the date becomes now and the thread moves forward.
            // With count 3 and 3 unread, or with count 0, the stored date is kept, or now if no
            // record exists.
            val updateDate = if (count > 0 && count.toLong() != currentUnreadCount) {
                System.currentTimeMillis()
            } else {
                threadDatabase.getThreadRecord(threadId)?.date ?: System.currentTimeMillis()
            }
            
            // The snippet is always the "no new" string, whatever the count.
            threadDatabase.updateSnippet(
                threadId,
                snippet,
                null, 
                updateDate,
                0L,
                true 
            )

            // Both branches mark the thread read first. Only a positive count is then added with
            // incrementUnread, and the order keeps the read marking from coming after the
            // increment.
            if (count > 0) {
                 threadDatabase.setRead(threadId, true)
                 threadDatabase.incrementUnread(threadId, count) 
            } else {
                 threadDatabase.setRead(threadId, true)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error in updateGuestsThread", e)
        }
    }

    /**
     * Uses the same recipient lookup as updateGuestsThread but does not set a name or
     * registration. Every error, including cursor allocation failures, ends in the generic catch.
     */
    fun markAsRead(context: Context) {
        try {
            val threadDatabase = SignalDatabase.threads()
            val recipientDatabase = SignalDatabase.recipients()
            val guestsServiceId = ServiceId.from(GUESTS_UUID)!!
            val recipient = Recipient.resolved(recipientDatabase.getOrInsertFromServiceId(guestsServiceId))

            val threadId = threadDatabase.getOrCreateThreadIdFor(recipient)

            threadDatabase.setRead(threadId, true)

            val snippet = context.getString(R.string.guests_subtitle_no_new)
            // Keeps the thread's existing date, so marking it read does not move it in the list.
            val updateDate = threadDatabase.getThreadRecord(threadId)?.date ?: System.currentTimeMillis()

            threadDatabase.updateSnippet(
                threadId,
                snippet,
                null,
                updateDate,
                0L,
                true
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error in markAsRead", e)
        }
    }

    /**
     * Returns at once. Each call starts a new IO scope that is not tied to any lifecycle, and the
     * scope holds on to the passed context until the work ends.
     */
    fun refreshGuestCounts(context: Context) {
        // Fetch guest count in background and update the Guests thread
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val totalCount = activitiesStateHolder.fetchAndGetTotal()
                updateGuestsThread(context, totalCount)
            } catch (e: Exception) {
                // This catch handles only failures from fetchAndGetTotal, because
                // updateGuestsThread catches and logs its own errors.
                Log.e(TAG, "Failed to refresh guest counts", e)
            }
        }
    }
}
