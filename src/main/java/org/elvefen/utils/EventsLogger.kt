/*
 * Sends analytics events to Firebase Analytics without blocking the caller. The companion holds
 * the event-name constants and one process-wide coroutine scope. sendEvent launches a job on the
 * IO dispatcher, and the job builds a Bundle from the parameters and logs it. Because the scope
 * uses a SupervisorJob, a failing job does not cancel the scope for later events.
 */
package org.elvefen.utils

import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EventsLogger {

    companion object {
        const val STORY_VIEW_START = "Story_View_Start"
        const val STORY_SKIP = "Story_Skip"
        const val STORY_VIEW_COMPLETE = "Story_View_Complete"
        const val REELS_MAIN = "Reels_Main"
        const val REELS_POSTS = "Reels_Posts"
        const val ACTIVITIES_TAB_SELECTED = "Activities_Tab_Selected"
        const val GUESTS_ITEM_CLICK = "Guests_Item_Click"
        const val STORY_SESSION_START = "Story_Session_Start"
        const val STORY_SESSION_END = "Story_Session_End"
        const val STORY_PAUSE = "Story_Pause"
        const val STORY_RESUME = "Story_Resume"
        const val STORY_REWIND = "Story_Rewind"
        const val USER_STORIES_COMPLETE = "User_Stories_Complete"
        const val AD_VIEW_START = "Ad_View_Start"
        const val AD_VIEW_COMPLETE = "Ad_View_Complete"
        const val AD_SKIP = "Ad_Skip"


        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        fun sendEvent(
            eventName: String,
            params: Map<String, Any>? = null
        ) {
            // Returns at once. Errors inside the job, including those from logEvent, are caught
            // and dropped, so the caller never learns whether the event was sent.
            scope.launch {
                try {
                    val bundle = Bundle()
                    // Types without a typed put fall back to toString, so a Float 1.5f is stored
                    // as the string "1.5". A null map sends an empty bundle.
                    params?.forEach { (key, value) ->
                        when (value) {
                            is String -> bundle.putString(key, value)
                            is Int -> bundle.putInt(key, value)
                            is Long -> bundle.putLong(key, value)
                            is Double -> bundle.putDouble(key, value)
                            is Boolean -> bundle.putBoolean(key, value)
                            else -> bundle.putString(key, value.toString())
                        }
                    }
                    Firebase.analytics.logEvent(eventName, bundle)
                } catch (e: Exception) {

                }
            }
        }
    }
}
