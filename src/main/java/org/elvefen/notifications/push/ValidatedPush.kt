/*
 * Push details checked ready for display, with an absolute expiry time.
 */
package org.elvefen.notifications.push

data class ValidatedPush(
  val notificationId: String,
  val title: String,
  val body: String,
  val deeplink: String,
  val expiresAtMs: Long
)
