package org.thoughtcrime.securesms.database.model

/** A message of the message table, by its row id; [isMms] tells which kind of message it is. */
data class MessageId(val id: Long, val isMms: Boolean)
