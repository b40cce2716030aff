/*
 * Turns a loosely typed map of parameters into an Android Bundle and logs it under the given name
 * as a Firebase Analytics event. The companion constants hold the event names for the block and
 * unblock flow. Callers use the companion directly, without an instance.
 */
package org.elvefen.block

import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

/**
 * Logs block/unblock interaction events to Firebase Analytics.
 */
class BlockEventLogger {

    companion object {
        fun sendEvent(eventName: String, params: Map<String, Any>? = null) {
            val bundle = Bundle().apply {
                // With null params the Bundle stays empty and the event is still logged. A value
                // of an unlisted type is stored as its string, so a Float 1.5f becomes "1.5".
                params?.forEach { (key, value) ->
                    when (value) {
                        is String -> putString(key, value)
                        is Int    -> putInt(key, value)
                        is Long   -> putLong(key, value)
                        is Double -> putDouble(key, value)
                        is Boolean -> putBoolean(key, value)
                        else      -> putString(key, value.toString())
                    }
                }
            }
            Firebase.analytics.logEvent(eventName, bundle)
        }

        const val USER_BLOCKED = "user_blocked"

        const val BLOCK_ACTION_INITIATED = "block_action_initiated"

        const val BLOCK_ACTION_CANCELED = "block_action_canceled"

        const val BLOCK_LIST_OPENED = "block_list_opened"

        const val BLOCKED_USER_INTERACTION_ATTEMPT = "blocked_user_interaction_attempt"

        const val USER_UNBLOCKED = "user_unblocked"
    }
}
