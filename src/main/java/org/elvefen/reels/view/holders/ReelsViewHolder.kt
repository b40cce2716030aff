/*
 * Base for reel list holders; subclasses fill the row from a nullable item, its position and a
 * selected flag.
 */
package org.elvefen.reels.view.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.domain.model.ContentItem

abstract class ReelsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: ContentItem?, position: Int, selected: Boolean)
}
