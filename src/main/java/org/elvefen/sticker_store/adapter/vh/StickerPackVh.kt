/*
 * Shows one sticker of an opened pack in a grid cell. bind picks the lottie view for TGS stickers
 * and the image view, loaded through Glide, for every other type. The view that is not used is
 * hidden. Each holder owns one lottie drawable that is reused on every bind and cleared when the
 * holder is recycled.
 */
package org.elvefen.sticker_store.adapter.vh

import android.view.View
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.StickerType
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.StickerItemModel
import org.telegram.ui.Components.RLottieDrawable
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemStickerPackBinding
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * One sticker of an opened pack, animated for TGS stickers and an image otherwise. A long press is
 * reported to the event listener.
 */
class StickerPackVh(
    private val b: ItemStickerPackBinding,
    private val eventListener: StickerAdapter.EventListener?,
    private val glide: GlideRequests?,
    private val tgsLoader: TGSRequestManager?
) : BaseStickerViewHolder(b), View.OnLongClickListener {

    /**
     * 80 dp is converted to pixels and used as both sides of the per-holder drawable.
     */
    private val lottieSize = AndroidUtilities.newDp(itemView.context, 80f)
    private val stickerLottieDrawable = RLottieDrawable(lottieSize, lottieSize, false)

    init {
        b.root.setOnLongClickListener(this)
    }

    override fun bind(item: StickerViewItem, position: Int) {
        if (item !is StickerItemModel) return
        val sticker = item.stickerItem
        // With no URL, the pending Glide request, the image and the animation are all cleared, so
        // a recycled cell does not keep the previous sticker.
        val url = sticker.url ?: run {
            glide?.clear(b.sticker)
            b.sticker.setImageDrawable(null)
            b.lottie.clearAnimationDrawable()
            b.lottie.visibility = View.GONE
            return
        }
        // Only TGS is animated. Unknown or missing types fall through to the Glide path.
        if (StickerType.fromValue(sticker.type) == StickerType.TGS) {
            b.sticker.visibility = View.GONE
            b.lottie.visibility = View.VISIBLE
            // The sticker id is passed as a string along with the URL.
            tgsLoader?.load(url, sticker.id.toString())?.into(stickerLottieDrawable, b.lottie)
        } else {
            b.lottie.visibility = View.GONE
            b.sticker.visibility = View.VISIBLE
            // The image is cached on disk in all forms, and a hint emoji icon is shown when
            // loading fails.
            glide?.load(url)
                ?.diskCacheStrategy(DiskCacheStrategy.ALL)
                ?.error(R.drawable.ic_fluent_emoji_hint_48_regular)
                ?.into(b.sticker)
        }
    }

    override fun viewType(): Int = StickerViewItem.STICKER_PACK

    /**
     * Sticker cells have no access status, so this update is ignored.
     */
    override fun changeAccessStatus(accessStatus: Int?, position: Int) {}

    override fun onViewRecycled() {
        b.lottie.clearAnimationDrawable()
    }

    /**
     * The long press is consumed, by returning true, only when a listener exists. Without one,
     * false reports it as unhandled.
     */
    override fun onLongClick(v: View): Boolean {
        val listener = eventListener ?: return false
        listener.onStickerLongPress(v)
        return true
    }
}
