/*
 * Stores one chat thread per recipient, with its snippet, date, read state, unread count and
 * archive flag. getOrCreateThreadIdFor hands out the thread id and creates the row on first use.
 * The other methods read or change a single row by id, through update or direct SQL.
 * RecipientTable uses RECIPIENT_ID when it merges recipients and when it joins threads to pick
 * profiles to fetch.
 */
package org.thoughtcrime.securesms.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.thoughtcrime.securesms.database.model.ThreadRecord
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId

/** The chat threads, one per recipient, with their snippet, date and unread count (part of [SignalDatabase]). */
class ThreadTable internal constructor(private val databaseHelper: SignalDatabase) {

  /**
   * Column names, shared with the RecipientTable join and merge.
   */
  companion object {
    const val TABLE_NAME = "thread"
    const val ID = "_id"
    const val RECIPIENT_ID = "recipient_id"
    const val DATE = "date"
    const val SNIPPET = "snippet"
    const val SNIPPET_URI = "snippet_uri"
    const val SNIPPET_TYPE = "snippet_type"
    const val READ = "read"
    const val UNREAD_COUNT = "unread_count"
    const val MEANINGFUL_MESSAGES = "meaningful_messages"
    const val ARCHIVED = "archived"

    /**
     * RECIPIENT_ID is NOT NULL and UNIQUE, which keeps one thread per recipient; new threads start
     * read, unarchived and with an unread count of 0.
     */
    const val CREATE_TABLE = """
      CREATE TABLE $TABLE_NAME (
        $ID INTEGER PRIMARY KEY AUTOINCREMENT,
        $RECIPIENT_ID INTEGER NOT NULL UNIQUE REFERENCES ${RecipientTable.TABLE_NAME} (${RecipientTable.ID}) ON DELETE CASCADE,
        $DATE INTEGER DEFAULT 0,
        $SNIPPET TEXT,
        $SNIPPET_URI TEXT DEFAULT NULL,
        $SNIPPET_TYPE INTEGER DEFAULT 0,
        $READ INTEGER DEFAULT 1,
        $UNREAD_COUNT INTEGER DEFAULT 0,
        $MEANINGFUL_MESSAGES INTEGER DEFAULT 0,
        $ARCHIVED INTEGER DEFAULT 0
      )
    """
  }

  private val readable get() = databaseHelper.readableDatabase
  private val writable get() = databaseHelper.writableDatabase

  /** The id of the recipient's thread, or -1 when it has none. */
  fun getThreadIdIfExistsFor(recipientId: RecipientId): Long =
    readable.query(TABLE_NAME, arrayOf(ID), "$RECIPIENT_ID = ?", arrayOf(recipientId.serialize()), null, null, null).use { cursor ->
      if (cursor.moveToFirst()) cursor.getLong(0) else -1L
    }

  /** The recipients of the chats that are not archived, most recent first. */
  fun getRecentRecipientIds(): List<RecipientId> =
    readable.query(TABLE_NAME, arrayOf(RECIPIENT_ID), "$ARCHIVED = ?", arrayOf("0"), null, null, "$DATE DESC").use { cursor ->
      buildList { while (cursor.moveToNext()) add(RecipientId.from(cursor.getLong(0))) }
    }

  /**
   * Checks first and inserts only when the recipient has no thread, dating the new thread now.
   */
  fun getOrCreateThreadIdFor(recipient: Recipient): Long {
    val existing = getThreadIdIfExistsFor(recipient.id)
    if (existing != -1L) return existing
    val values = ContentValues().apply {
      put(RECIPIENT_ID, recipient.id.toLong())
      put(DATE, System.currentTimeMillis())
    }
    // If a thread for the same recipient was inserted since the check, CONFLICT_IGNORE makes this
    // return -1 rather than throw.
    val id = writable.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    // On -1 the existing thread's id is read again; if it is still missing, -1 is returned.
    return if (id > 0) id else getThreadIdIfExistsFor(recipient.id)
  }

  /**
   * Null when no thread has this id; the return from inside use still closes the cursor, because
   * use is inline.
   */
  fun getThreadRecord(threadId: Long): ThreadRecord? =
    readable.query(TABLE_NAME, null, "$ID = ?", arrayOf(threadId.toString()), null, null, null).use { cursor ->
      if (!cursor.moveToFirst()) return null
      // A NULL snippet becomes an empty body, and read and archived are true only when stored as
      // 1.
      ThreadRecord(
        threadId = cursor.getLong(cursor.getColumnIndexOrThrow(ID)),
        recipientId = RecipientId.from(cursor.getLong(cursor.getColumnIndexOrThrow(RECIPIENT_ID))),
        date = cursor.getLong(cursor.getColumnIndexOrThrow(DATE)),
        body = cursor.getString(cursor.getColumnIndexOrThrow(SNIPPET)).orEmpty(),
        unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow(UNREAD_COUNT)),
        isRead = cursor.getInt(cursor.getColumnIndexOrThrow(READ)) == 1,
        isArchived = cursor.getInt(cursor.getColumnIndexOrThrow(ARCHIVED)) == 1
      )
    }

  /** Every thread with its recipient, the latest first. */
  fun getThreads(): List<ThreadRecord> =
    readable.query(TABLE_NAME, arrayOf(ID), null, null, null, null, "$DATE DESC").use { cursor ->
      buildList { while (cursor.moveToNext()) getThreadRecord(cursor.getLong(0))?.let(::add) }
    }

  /** Marks the thread read and clears its unread count. */
  fun setRead(threadId: Long, lastSeen: Boolean) {
    // Sets read and clears the count in one write, whatever the count was.
    val values = ContentValues().apply {
      put(READ, 1)
      put(UNREAD_COUNT, 0)
    }
    update(threadId, values)
  }

  /**
   * Returns 0 when no thread has this id, the same as a thread with nothing unread.
   */
  fun getUnreadMessageCount(threadId: Long): Long =
    readable.query(TABLE_NAME, arrayOf(UNREAD_COUNT), "$ID = ?", arrayOf(threadId.toString()), null, null, null).use { cursor ->
      if (cursor.moveToFirst()) cursor.getLong(0) else 0L
    }

  /** Adds to the thread's unread count and marks it unread. */
  fun incrementUnread(threadId: Long, unreadAmount: Int) {
    // The addition happens inside SQL, so no read-then-write step separates callers. For example,
    // a count of 3 with unreadAmount 2 becomes 5, and the thread is marked unread even when the
    // amount is 0.
    writable.execSQL(
      "UPDATE $TABLE_NAME SET $READ = 0, $UNREAD_COUNT = $UNREAD_COUNT + ? WHERE $ID = ?",
      arrayOf<Any>(unreadAmount, threadId)
    )
  }

  /** Sets whether the thread holds messages worth showing in the chat list. */
  fun setMeaningfulMessages(threadId: Long, hasMeaningfulMessages: Boolean) {
    update(threadId, ContentValues().apply { put(MEANINGFUL_MESSAGES, if (hasMeaningfulMessages) 1 else 0) })
  }

  /** Sets the thread's snippet and date; [unarchive] takes the thread out of the archive. */
  fun updateSnippet(threadId: Long, snippet: String?, attachment: Uri?, date: Long, type: Long, unarchive: Boolean) {
    // Every call overwrites snippet, URI, date and type; a null attachment clears the stored URI.
    val values = ContentValues().apply {
      put(SNIPPET, snippet)
      put(SNIPPET_URI, attachment?.toString())
      put(DATE, date)
      put(SNIPPET_TYPE, type)
      // Without unarchive, the archive flag is left as it was.
      if (unarchive) put(ARCHIVED, 0)
    }
    update(threadId, values)
  }

  private fun update(threadId: Long, values: ContentValues) {
    // Updates nothing for an unknown id, and unlike RecipientTable's update it triggers no cache
    // refresh.
    writable.update(TABLE_NAME, values, "$ID = ?", arrayOf(threadId.toString()))
  }
}
