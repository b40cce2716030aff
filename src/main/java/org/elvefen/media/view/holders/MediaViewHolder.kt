/*
 * Base for carousel item holders: each one reports a type, binds a Media item with its selection
 * flag, can update selection alone and is told when it is recycled.
 */
package org.elvefen.media.view.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.domain.model.Media
import org.elvefen.media.view.carousel.OnCarouselListener

abstract class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val type: Int
    var carouselListener: OnCarouselListener? =  null
    abstract fun bind(media: Media, selected: Boolean)
    open fun updateSelection(selected: Boolean) { }
    abstract fun onRecycled(holder: MediaViewHolder?)
}
