/*
 * Decides how RecyclerView diffs ContentItem lists and which partial update a changed row gets. A
 * row is identified by its post id together with its provenance. Whether it needs redrawing
 * depends on a fixed set of counters and flags on the post. When a row has changed,
 * getChangePayload records which groups of fields differ as a bitmask and sends it with the new
 * post as a StatePayload. ContentPagingAdapter hands that payload to onStatePayload instead of
 * doing a full bind.
 */
package org.elvefen.content_base.adapter

import androidx.recyclerview.widget.DiffUtil
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.Post

class ContentComparator : DiffUtil.ItemCallback<ContentItem>() {

    override fun areItemsTheSame(
        oldItem: ContentItem,
        newItem: ContentItem
    ): Boolean {
        // The same post under a different provenance counts as a different item, so DiffUtil
        // removes and inserts it rather than updating it.
        return oldItem.post.id == newItem.post.id &&
                oldItem.provenance == newItem.provenance
    }

    override fun areContentsTheSame(
        oldItem: ContentItem,
        newItem: ContentItem
    ): Boolean {
        val old = oldItem.post
        val new = newItem.post

        // Only these fields trigger a redraw, so a change to any other Post field, such as
        // viewCount, leaves the row as it is.
        return oldItem.provenance == newItem.provenance &&
                old.isLiked == new.isLiked &&
                old.likesCount == new.likesCount &&
                old.commentsCount == new.commentsCount &&
                old.superLikesCount == new.superLikesCount &&
                old.saved == new.saved &&
                old.collectionsCount == new.collectionsCount &&
                old.sharesCount == new.sharesCount &&
                old.description == new.description &&
                old.user?.isSubscribed == new.user?.isSubscribed
    }
    // ═══════════════════════════════════════════════════════════
    // getChangePayload — payload theo nhóm sự kiện
    // ═══════════════════════════════════════════════════════════

    override fun getChangePayload(
        oldItem: ContentItem,
        newItem: ContentItem
    ): Any {

        val old = oldItem.post
        val new = newItem.post

        // Each changed group sets its own bit. For example, a new like that also changes
        // commentsCount gives FLAG_LIKE or FLAG_COMMENT, which is 1 or 16 = 17.
        var flags = 0

        // ── Like ─────────────────────────────────────────────
        if (old.isLiked != new.isLiked ||
            old.likesCount != new.likesCount
        ) {
            flags = flags or FLAG_LIKE
        }

        // ── Bookmark ────────────────────────────────────────
        if (old.saved != new.saved ||
            old.collectionsCount != new.collectionsCount
        ) {
            flags = flags or FLAG_BOOKMARK
        }

        // ── Follow ───────────────────────────────────────────
        if (old.user?.isSubscribed != new.user?.isSubscribed
            ) {
            flags = flags or FLAG_FOLLOW
        }

        // ── Edit ─────────────────────────────────────────────
        if (old.description != new.description
            ) {
            flags = flags or FLAG_EDIT
        }

        // ── Comment ────────────────────────────────────────────
        if (old.commentsCount != new.commentsCount) {
            flags = flags or FLAG_COMMENT
        }

        // ── Super like ───────────────────────────────────────
        if( old. superLikesCount != new.superLikesCount
            ){
            flags = flags or FLAG_SUPER_LIKE
        }

        // ── Share ────────────────────────────────────────────
        if (
            old. sharesCount != new.sharesCount
        ) {
            flags = flags or FLAG_SHARE
        }

        // Every field compared in areContentsTheSame maps to one of these flags, so when DiffUtil
        // asks for a payload on a changed item, flags is never zero. The new post travels with the
        // flags so the holder can redraw from current values.
        return StatePayload(
            flags = flags,
            post = new
        )
    }

    data class StatePayload(
        val flags: Int,
        val post: Post
    )

    companion object {

        /**
         * Each flag is a separate bit, so flags combine with or and are tested with and.
         */
        const val FLAG_LIKE = 1 shl 0
        const val FLAG_BOOKMARK = 1 shl 1
        const val FLAG_FOLLOW = 1 shl 2
        const val FLAG_EDIT = 1 shl 3
        const val FLAG_COMMENT = 1 shl 4
        const val FLAG_SUPER_LIKE = 1 shl 5
        const val FLAG_SHARE = 1 shl 6
    }
}
