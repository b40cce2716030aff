/*
 * Base for guest list view holders built from a view binding whose root becomes the item view;
 * subclasses report their type, bind items and handle bought state.
 */
package org.elvefen.guests.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseGuestViewHolder(itemView: ViewBinding) : RecyclerView.ViewHolder(itemView.root) {
    abstract fun viewType(): Int
    abstract fun bind(item: BaseGuestViewItem, position: Int)
    abstract fun isBought(item: BaseGuestViewItem, position: Int)
}
