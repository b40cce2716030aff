/*
 * Abstract row holder for the comments list, built from a view binding whose root becomes the item
 * view. bind does full updates, while clearSelect, blink and setReplyData apply partial payload
 * updates.
 */
package org.elvefen.comments.v2.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseCommentViewHolder(
    itemView: ViewBinding
): RecyclerView.ViewHolder(itemView.root) {

    abstract fun bind(item: BaseCommentViewItem, position: Int)
    abstract fun onViewRecycled()
    abstract fun viewType(): Int
    abstract fun clearSelect(item: BaseCommentViewItem)
    abstract fun blink()
    abstract fun setReplyData(repliesList: List<BaseCommentViewItem>?, otherRepliesCount: Int? = null)
}
