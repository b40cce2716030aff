package org.elvefen.notifications.adapters

/** Taps of notification rows that leave the list. */
interface NotificationsCallback {
    /** Opens the guests and activities screen, on the tab of activityType when given. */
    fun openGuests(activityType: String? = null)
}
