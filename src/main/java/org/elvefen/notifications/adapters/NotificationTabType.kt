/*
 * Names the two notification tabs the tab adapter creates fragments for.
 */
package org.elvefen.notifications.adapters

enum class NotificationTabType {
    All,
    System,
}
