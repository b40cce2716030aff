/*
 * Three-state result of a notification check, with the string sent to analytics.
 */
package org.elvefen.notifications.status

enum class NotificationAvailability(val wireValue: String) {
  ENABLED("true"),
  DISABLED("false"),
  UNKNOWN("unknown");

  companion object {
    /**
     * A Boolean never maps to UNKNOWN, which comes only from failed checks.
     */
    fun of(value: Boolean): NotificationAvailability = if (value) ENABLED else DISABLED
  }
}
