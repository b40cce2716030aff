package org.thoughtcrime.securesms.database

import android.content.ContentValues

/**
 * The chat messages (part of [SignalDatabase]). A message may share a post (its content id,
 * author name and avatar) or answer a story segment; these are updated when the post's author
 * changes or the post or story is gone.
 */
class MessageTable internal constructor(private val databaseHelper: SignalDatabase) {

  companion object {
    const val TABLE_NAME = "message"
    const val ID = "_id"
    const val THREAD_ID = "thread_id"
    const val DATE_SENT = "date_sent"
    const val BODY = "body"
    const val SHARE_CONTENT_ID = "share_content_id"
    const val SHARE_AUTHOR_NAME = "share_author_name"
    const val SHARE_AUTHOR_AVATAR = "share_author_avatar"
    const val SHARE_CONTENT_DELETED = "share_content_deleted"
    const val STORY_SEGMENT_ID = "story_segment_id"
    const val STORY_INTERACTION_DELETED = "story_interaction_deleted"

    const val CREATE_TABLE = """
      CREATE TABLE $TABLE_NAME (
        $ID INTEGER PRIMARY KEY AUTOINCREMENT,
        $THREAD_ID INTEGER NOT NULL REFERENCES ${ThreadTable.TABLE_NAME} (${ThreadTable.ID}) ON DELETE CASCADE,
        $DATE_SENT INTEGER NOT NULL,
        $BODY TEXT,
        $SHARE_CONTENT_ID INTEGER DEFAULT NULL,
        $SHARE_AUTHOR_NAME TEXT DEFAULT NULL,
        $SHARE_AUTHOR_AVATAR TEXT DEFAULT NULL,
        $SHARE_CONTENT_DELETED INTEGER DEFAULT 0,
        $STORY_SEGMENT_ID TEXT DEFAULT NULL,
        $STORY_INTERACTION_DELETED INTEGER DEFAULT 0
      )
    """

    val CREATE_INDEXES = arrayOf(
      "CREATE INDEX message_thread_index ON $TABLE_NAME ($THREAD_ID)",
      "CREATE INDEX message_share_content_index ON $TABLE_NAME ($SHARE_CONTENT_ID)",
      "CREATE INDEX message_story_segment_index ON $TABLE_NAME ($STORY_SEGMENT_ID)"
    )
  }

  private val readable get() = databaseHelper.readableDatabase
  private val writable get() = databaseHelper.writableDatabase

  /** Stores a text message of the thread and returns its id. */
  fun insertMessage(threadId: Long, body: String, dateSent: Long): Long {
    val values = ContentValues().apply {
      put(THREAD_ID, threadId)
      put(BODY, body)
      put(DATE_SENT, dateSent)
    }
    return writable.insert(TABLE_NAME, null, values)
  }

  /** Stores a message that shares a post (its content id, author name and avatar) and returns its id. */
  fun insertShareContentMessage(threadId: Long, body: String, contentId: Long, authorName: String?, authorAvatar: String?, dateSent: Long): Long {
    val values = ContentValues().apply {
      put(THREAD_ID, threadId)
      put(BODY, body)
      put(DATE_SENT, dateSent)
      put(SHARE_CONTENT_ID, contentId)
      put(SHARE_AUTHOR_NAME, authorName)
      put(SHARE_AUTHOR_AVATAR, authorAvatar)
    }
    return writable.insert(TABLE_NAME, null, values)
  }

  /** The bodies of the thread's messages, oldest first. */
  fun getMessageBodies(threadId: Long): List<String> =
    readable.query(TABLE_NAME, arrayOf(BODY), "$THREAD_ID = ?", arrayOf(threadId.toString()), null, null, "$DATE_SENT ASC, $ID ASC").use { cursor ->
      buildList { while (cursor.moveToNext()) add(cursor.getString(0).orEmpty()) }
    }

  /** Gives every message that shares this content the author's current name and avatar. */
  fun updateAllShareContentByAuthor(contentId: Long, authorName: String?, authorAvatar: String?): Int {
    val values = ContentValues().apply {
      put(SHARE_AUTHOR_NAME, authorName)
      put(SHARE_AUTHOR_AVATAR, authorAvatar)
    }
    return writable.update(TABLE_NAME, values, "$SHARE_CONTENT_ID = ?", arrayOf(contentId.toString()))
  }

  /** Marks every message that shares this content as showing deleted content. */
  fun markAllShareContentAsDeletedByContentId(contentId: Long): Int {
    val values = ContentValues().apply { put(SHARE_CONTENT_DELETED, 1) }
    return writable.update(TABLE_NAME, values, "$SHARE_CONTENT_ID = ?", arrayOf(contentId.toString()))
  }

  /** Marks every reply, reaction or forward of this story segment as pointing at a story that is gone. */
  fun markAllStoryInteractionsAsDeletedBySegmentId(segmentId: String): Int {
    val values = ContentValues().apply { put(STORY_INTERACTION_DELETED, 1) }
    return writable.update(TABLE_NAME, values, "$STORY_SEGMENT_ID = ?", arrayOf(segmentId))
  }

  /**
   * Stores a sent reply, reaction or forward of a story in the thread; the message keeps the
   * segment id so it can be flagged when the story is gone. Returns the new message id.
   */
  fun insertStoryInteraction(threadId: Long, body: String, segmentId: String, dateSent: Long): Long {
    val values = ContentValues().apply {
      put(THREAD_ID, threadId)
      put(DATE_SENT, dateSent)
      put(BODY, body)
      put(STORY_SEGMENT_ID, segmentId)
    }
    return writable.insertOrThrow(TABLE_NAME, null, values)
  }
}
