/*
 * Uses a view binding's root as the row view. Every subclass must report its view type, bind an
 * item, update access status and handle recycling.
 */
package org.elvefen.sticker_store.base

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseStickerViewHolder(
    itemView: ViewBinding
) : RecyclerView.ViewHolder(itemView.root) {

    abstract fun viewType(): Int
    abstract fun bind(
        item: StickerViewItem,
        position: Int,
    )
    abstract fun changeAccessStatus(
        accessStatus: Int?,
        position: Int
    )
    abstract fun onViewRecycled()
}
