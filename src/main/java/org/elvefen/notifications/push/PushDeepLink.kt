package org.elvefen.notifications.push

import android.net.Uri
import org.elvefen.stories_v2.notifications.StoryNotification

/**
 * The data URI of a tapped v2 push: the push's own deep link, marked with the account it was
 * shown for and the push id. The id keeps the PendingIntents of separate pushes apart.
 */
object PushDeepLink {
    const val PARAM_ACCOUNT = "push_account"
    const val PARAM_NOTIFICATION_ID = "push_id"

    fun create(account: String, push: ValidatedPush): Uri =
        Uri.parse(push.deeplink).buildUpon()
            .appendQueryParameter(PARAM_ACCOUNT, account)
            .appendQueryParameter(PARAM_NOTIFICATION_ID, push.notificationId)
            .build()

    /** True when the link opens a story, which is shown on the stories channel. */
    fun isStoryDestination(deeplink: String): Boolean =
        runCatching { Uri.parse(deeplink).path == StoryNotification.DEEPLINK_PATH }.getOrDefault(false)
}
