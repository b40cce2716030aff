/*
 * Holds the intent action strings for broadcasts announcing a received notification or system
 * message.
 */
package org.elvefen.notifications

object NotificationEvents {
    const val ACTION_NOTIFICATION_RECEIVED: String =
        "org.elvefen.NOTIFICATION_RECEIVED" //Notification broadcast

    const val ACTION_SYSTEM_MESSAGE_RECEIVED: String =
        "org.elvefen.SYSTEM_MESSAGE_RECEIVED" //System message broadcast
}
