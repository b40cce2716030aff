/*
 * Shows a banner row in the sticker store. bind checks that the item is a Banner, loads its image
 * through Glide with full disk caching, and styles the see-more button from the banner's button
 * data. Text color and background tint are applied only when the color string starts with "#", and
 * the same color tints the arrow drawable placed at the button's end. Access-status changes and
 * recycling do nothing here, and the holder reports view type 5.
 */
package org.elvefen.sticker_store.adapter.vh

import android.content.res.ColorStateList
import android.graphics.Color
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.makeramen.roundedimageview.RoundedImageView
import org.elvefen.request.models.Banner
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemStickerBannerBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class BannerStickerVh(
    private val b: ItemStickerBannerBinding,
    private val callback: BaseStickerInterface,
    private val glide: GlideRequests?,
) : BaseStickerViewHolder(b) {

    /**
     * Loaded once per holder and reused across binds, so a later banner without a hex title color
     * keeps the tint set by an earlier bind.
     */
    private val arrowIcon = AppCompatResources.getDrawable(
        b.root.context,
        R.drawable.ic_fluent_sort_up_arrow_icon_16_
    )

    override fun bind(item: StickerViewItem, position: Int) {
        if (item is Banner) {
            val model = item
            bindImage(b.image, model.filePath)
            b.seeMoreBtn.text = model.button?.title
            // Only strings starting with "#" reach Color.parseColor; other values leave the
            // button's text color and the arrow tint as they were.
            model.button?.titleColor?.let { titleColor->
                if (titleColor.startsWith("#")){
                    val titleColor = Color.parseColor(titleColor)
                    b.seeMoreBtn.setTextColor(titleColor)
                    arrowIcon?.setTint(titleColor)
                }
            }
            model.button?.backgroundColor?.let { backgroundColor->
                if (backgroundColor.startsWith("#")){
                    b.seeMoreBtn.backgroundTintList = ColorStateList.valueOf(Color.parseColor(model.button?.backgroundColor
                        ?: "#cccccc"))
                }
            }
            b.seeMoreBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowIcon, null)
        }
    }

    override fun changeAccessStatus(accessStatus: Int?, position: Int) {

    }

    private fun bindImage(imageView: RoundedImageView, url: String?) {
        glide?.load(url)?.diskCacheStrategy(DiskCacheStrategy.ALL)?.into(imageView)
    }

    fun getDrawable() = arrowIcon

    override fun onViewRecycled() {

    }

    override fun viewType() = 5

}
