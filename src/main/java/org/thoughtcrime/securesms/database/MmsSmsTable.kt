package org.thoughtcrime.securesms.database

import org.thoughtcrime.securesms.database.model.MessageId

/** Questions about the messages of all kinds together (part of [SignalDatabase]). */
class MmsSmsTable internal constructor(private val databaseHelper: SignalDatabase) {

  /** The thread of the message, or -1 when there is no such message. */
  fun getThreadId(messageId: MessageId): Long =
    databaseHelper.readableDatabase.query(
      MessageTable.TABLE_NAME, arrayOf(MessageTable.THREAD_ID), "${MessageTable.ID} = ?", arrayOf(messageId.id.toString()), null, null, null
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else -1L }

  /** How many messages the thread holds. */
  fun getConversationCount(threadId: Long): Int =
    databaseHelper.readableDatabase.rawQuery(
      "SELECT COUNT(*) FROM ${MessageTable.TABLE_NAME} WHERE ${MessageTable.THREAD_ID} = ?", arrayOf(threadId.toString())
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
}
