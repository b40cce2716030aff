package org.thoughtcrime.securesms.database.model

import org.thoughtcrime.securesms.recipients.RecipientId

/** One chat thread as read from the thread table (stands in for the missing host class). */
data class ThreadRecord(
  val threadId: Long,
  val recipientId: RecipientId,
  val date: Long,
  val body: String,
  val unreadCount: Int,
  val isRead: Boolean,
  val isArchived: Boolean
)
