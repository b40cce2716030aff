/*
 * Keeps the comments list's rows in one mutable list and builds comment or reply holders from
 * their view type, passing each the shared callback and image loaders. Callers append pages with
 * submitData, swap everything with replaceData, or insert, delete and update single rows, and each
 * change is followed by the matching RecyclerView notification so positions stay in step. Partial
 * updates go out as string payloads, which the payload bind overload routes to holder methods
 * instead of a full rebind. A reply may be its own row or sit inside a comment item's replies
 * list, and deletion checks both.
 */
package org.elvefen.comments.v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.comments.v2.adapter.models.CommentItemModel
import org.elvefen.comments.v2.adapter.models.CommentReplyItemModel
import org.elvefen.comments.v2.adapter.vh.CommentItemVh
import org.elvefen.comments.v2.adapter.vh.CommentReplyItemVh
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.databinding.LayoutCommentItemBinding
import org.thoughtcrime.securesms.databinding.LayoutReplyItemBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class CommentsAdapter(
    val callback: BaseCommentInterface,
    private val glideRequest: GlideRequests,
    private val tgsRequest: TGSRequestManager
): RecyclerView.Adapter<BaseCommentViewHolder>() {

    /**
     * Backs every position. getData returns this same live list typed as read-only, not a copy.
     */
    private val items = mutableListOf<BaseCommentViewItem>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseCommentViewHolder =
        when(viewType) {
            // 1 and 2 equal BaseCommentViewItem.COMMENT_ITEM and COMMENT_REPLY_ITEM, which
            // getItemViewType returns from each item; INVALID_TYPE or any other value throws.
            1 -> LayoutCommentItemBinding.inflate(LayoutInflater.from(parent.context),
                parent, false
            ).let { parent ->
                CommentItemVh(parent, callback, glideRequest, tgsRequest)
            }

            2 -> LayoutReplyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                .let { parent ->
                    CommentReplyItemVh(parent, callback, glideRequest, tgsRequest)
                }

            else -> throw IllegalArgumentException("invalid view type [$viewType]")
        }

    override fun onBindViewHolder(holder: BaseCommentViewHolder, position: Int) =
        holder.bind(items[position], position)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(
        holder: BaseCommentViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payloads, RecyclerView's default overload forwards to the two-argument bind, so
        // the row is fully rebound.
        if (payloads.isNotEmpty()) {
            // Every payload is applied in order. An unknown payload does nothing and causes no full
            // rebind.
            payloads.forEach { payload ->
                when(payload) {
                    CLEAR_SELECT -> holder.clearSelect(items[position])
                    BLINK -> holder.blink()
                    // Reads the replies and remaining count stored in the comment item by
                    // setReplyData.
                    REPLIES -> (items[position] as? CommentItemModel)?.let {
                        holder.setReplyData(it.replies, it.comment?.otherRepliesCount)
                    }
                }
            }
        } else super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemViewType(position: Int): Int = items[position].viewType

    /**
     * Matching is by comment id alone, so a new item with a null comment is dropped if any shown
     * item also has a null comment. Duplicates within data itself are all kept, since only the
     * existing rows are checked.
     */
    fun submitData(data: List<BaseCommentViewItem>) {
        // Skip comments that are already shown
        val filteredData = data.filter { newItem ->
            items.none { it.comment?.id == newItem.comment?.id }
        }
        // Read before addAll so the inserted range starts at the old end; with 10 rows and 3 new
        // ones, positions 10 to 12 are announced.
        val currentLength = itemCount
        items.addAll(filteredData)
        notifyItemRangeInserted(currentLength, filteredData.size)
    }

    fun replaceData(data: List<BaseCommentViewItem>) {
        // List equality means the same items in the same order, and that case skips the clear and
        // the full refresh.
        if (items == data) return
        items.clear()
        items.addAll(data)
        // The whole set is invalidated because old and new rows are not compared one by one.
        notifyDataSetChanged()
    }

    fun getData(): List<BaseCommentViewItem> = items

    fun clearSelect() {
        // Each position receives CLEAR_SELECT, so bound holders reset selection through the
        // payload path without a full rebind.
        items.forEachIndexed { i, _ -> notifyItemChanged(i, CLEAR_SELECT) }
    }

    /**
     * Returns -1 when no CommentItemModel or CommentReplyItemModel has this id; rows of any other
     * type never match.
     */
    fun getPositionById(itemId: String) = items.indexOfFirst { item ->
        val id = when(item) {
            is CommentItemModel -> item.comment?.id
            is CommentReplyItemModel -> item.comment?.id
            else -> null
        }

        id == itemId
    }

    fun addComment(item: BaseCommentViewItem): Int = when(item) {
        is CommentItemModel -> {
            // A new top-level comment goes first, and its position 0 is returned.
            items.add(0, item)
            notifyItemInserted(0)
            0
        }

        is CommentReplyItemModel -> {
            // A reply goes right after its parent row, so with the parent at 4 it lands at 5. A
            // missing parent id becomes an empty string, and when no row matches, the -1 from the
            // lookup puts the reply at position 0.
            val id = item.comment?.parentId ?: ""
            getPositionById(id).let { index ->
                val position = index + 1

                items.add(position, item)
                notifyItemInserted(position)

                position
            }
        }

        else -> 0
    }

    /**
     * Payload-only change: the holder at that position runs blink instead of rebinding.
     */
    fun startBlinkAnimation(position: Int) = notifyItemChanged(position, BLINK)

    fun clearData() {
        // Counted before clear so the removal range covers every former row.
        val count = items.size
        items.clear()
        notifyItemRangeRemoved(0, count)
    }

    fun deleteComment(id: String) {
        getPositionById(id).let { position ->
            if(position != -1) {
                items.removeAt(position)
                notifyItemRemoved(position)
            } else {
                // The id may belong to a reply nested inside a comment
                val itemIndex = items.indexOfFirst { item ->
                    if (item is CommentItemModel) {
                        item.replies.orEmpty().any { it.comment?.id == id }
                    } else false
                }
                if (itemIndex != -1) {
                    // The cast holds because the search above matched only CommentItemModel rows.
                    val item = items[itemIndex] as CommentItemModel
                    val replies = item.replies.orEmpty().filter { it.comment?.id != id }

                    item.replies = replies
                    // The total drops by one but never below zero: 1 becomes 0, 0 stays 0, and
                    // null stays null.
                    item.allRepliesCount = item.allRepliesCount?.let {
                        (it - 1).coerceAtLeast(0)
                    }

                    // A full rebind with no payload makes the holder redraw the trimmed replies
                    // and the new count.
                    notifyItemChanged(itemIndex)
                }
            }
        }
    }

    fun setReplyData(
        replies: List<BaseCommentViewItem>,
        repliesCount: Int? = null,
        commentId: String
    ) {
        // Stored in the comment item, which the REPLIES payload and later rebinds read. An empty
        // list (a failed load) keeps what the item held; allRepliesCount stays the server's total.
        val position = getPositionById(commentId)
        (items.getOrNull(position) as? CommentItemModel)?.takeIf { replies.isNotEmpty() }?.let { item ->
            item.replies = replies
            // Overwritten with whatever was passed, so a null repliesCount clears the
            // remaining-replies figure.
            item.comment?.otherRepliesCount = repliesCount
        }
        notifyItemChanged(position, REPLIES)
    }

    /**
     * Payload keys, compared by string equality in the payload bind overload.
     */
    companion object {
        const val BLINK = "blink"
        const val CLEAR_SELECT = "clear_select"
        const val REPLIES = "replies"
    }
}
