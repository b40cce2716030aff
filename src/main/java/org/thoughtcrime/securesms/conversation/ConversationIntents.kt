/*
 * Builds the Intent that starts ConversationActivity. createBuilder fixes the recipient and
 * thread. The with* setters fill optional fields, and each returns the builder, so calls chain in
 * any order. build writes everything as extras under the keys below, and ConversationActivity
 * reads back the recipient, thread id and draft text keys.
 */
package org.thoughtcrime.securesms.conversation

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.thoughtcrime.securesms.mediasend.Media
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.stickers.StickerLocator

/**
 * Builds the intent that opens a conversation (stands in for the missing host class), with what
 * the conversation starts with: a draft text, shared data, media or a sticker.
 */
object ConversationIntents {

  /**
   * Internal so that ConversationActivity reads the same keys they are written under. Changing a
   * value here changes both sides.
   */
  internal const val EXTRA_RECIPIENT = "recipient_id"
  internal const val EXTRA_THREAD_ID = "thread_id"
  internal const val EXTRA_TEXT = "draft_text"
  internal const val EXTRA_MEDIA = "media_list"
  internal const val EXTRA_STICKER = "sticker_extra"
  internal const val EXTRA_BORDERLESS = "borderless_extra"
  internal const val EXTRA_SHARE_DATA_TIMESTAMP = "share_data_timestamp"

  /** [threadId] is the recipient's thread, or -1 when it has none yet. */
  @JvmStatic
  fun createBuilder(context: Context, recipientId: RecipientId, threadId: Long): Builder =
    Builder(context, recipientId, threadId)

  class Builder internal constructor(
    private val context: Context,
    private val recipientId: RecipientId,
    private val threadId: Long
  ) {
    private var draftText: String? = null
    private var dataUri: Uri? = null
    private var dataType: String? = null
    private var media: List<Media>? = null
    private var stickerLocator: StickerLocator? = null
    private var isBorderless = false
    // Stays -1 when no timestamp is given, and build writes it either way.
    private var shareDataTimestamp = -1L

    fun withDraftText(draftText: String?) = apply { this.draftText = draftText }

    fun withDataUri(dataUri: Uri?) = apply { this.dataUri = dataUri }

    fun withDataType(dataType: String?) = apply { this.dataType = dataType }

    fun withMedia(media: List<Media>?) = apply { this.media = media }

    fun withStickerLocator(stickerLocator: StickerLocator?) = apply { this.stickerLocator = stickerLocator }

    fun asBorderless(isBorderless: Boolean) = apply { this.isBorderless = isBorderless }

    fun withShareDataTimestamp(timestamp: Long) = apply { this.shareDataTimestamp = timestamp }

    fun build(): Intent =
      Intent(context, ConversationActivity::class.java).apply {
        putExtra(EXTRA_RECIPIENT, recipientId)
        putExtra(EXTRA_THREAD_ID, threadId)
        putExtra(EXTRA_TEXT, draftText)
        // Media is added only when set. It is copied into an ArrayList because the parcelable list
        // extra takes one.
        media?.let { putParcelableArrayListExtra(EXTRA_MEDIA, ArrayList(it)) }
        putExtra(EXTRA_STICKER, stickerLocator)
        putExtra(EXTRA_BORDERLESS, isBorderless)
        putExtra(EXTRA_SHARE_DATA_TIMESTAMP, shareDataTimestamp)
        // A URI with a type sets both together, and a URI alone sets only the data. A type given
        // without a URI is dropped.
        if (dataUri != null && dataType != null) setDataAndType(dataUri, dataType) else if (dataUri != null) data = dataUri
      }
  }
}
