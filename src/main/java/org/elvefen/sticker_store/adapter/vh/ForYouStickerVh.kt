/*
 * Renders one sticker pack tile in For You lists and opens the pack when tapped. bind stores the
 * model, hides both image views and sets the title. It then shows the Lottie view for TGS covers
 * or the image view for WEBP covers, choosing by the cover's type value. One RLottieDrawable sized
 * to 50dp is created per holder and reused for every TGS cover, and onViewRecycled clears the
 * Lottie view's animation drawable. The holder reports view type 2.
 */
package org.elvefen.sticker_store.adapter.vh

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.StickerType
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.ForYouStickerModel
import org.telegram.ui.Components.RLottieDrawable
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.StickerItemBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class ForYouStickerVh(
    private val b: StickerItemBinding,
    private val callback: BaseStickerInterface,
    private val glide: GlideRequests?,
    private val tgsLoader: TGSRequestManager?,
) : BaseStickerViewHolder(b), View.OnClickListener {

    private var model: ForYouStickerModel? = null

    /**
     * 50dp converted to pixels for this view's context; used as both the width and the height of
     * the reused animation drawable.
     */
    private val lottieSize = AndroidUtilities.newDp(itemView.context, 50f)
    private var stickerLottieDrawable = RLottieDrawable(
        lottieSize,
        lottieSize,
        false
    )

    init {
        b.root.setOnClickListener(this)
    }

    override fun bind(item: StickerViewItem, position: Int) {
        if (item is ForYouStickerModel) {
            val model = item
            this.model = model
            val url = model.sticker.cover?.url

            // Both views start hidden, so a recycled holder that showed one kind of cover does not
            // keep it visible when the new cover is the other kind or of an unknown type.
            b.sticker.visibility = View.GONE
            b.lottie.visibility = View.GONE
            b.title.text = model.sticker.title
            // Without a cover URL, bind stops after the views and title change; model is already
            // set, so a tap opens this item's pack.
            if (url == null) return

            // Cover types other than TGS and WEBP leave both views hidden, so only the title
            // shows.
            when(StickerType.fromValue(model.sticker.cover.type)) {

                StickerType.TGS -> {
                    b.lottie.visibility = View.VISIBLE
                    // The pack name goes with the URL to the TGS loader, which fills the reused
                    // drawable and attaches it to the Lottie view. Without a loader the view is
                    // still made visible but gets no animation.
                    tgsLoader?.load(url, model.sticker.name.toString())?.into(stickerLottieDrawable, b.lottie)
                }

                StickerType.WEBP -> {
                    b.sticker.visibility = View.VISIBLE
                    glide?.let { bindImage(it, b.sticker, url) }
                }

                else -> {}
            }
        }
    }

    /**
     * A failed load shows the emoji hint drawable in place of the cover. DiskCacheStrategy.ALL
     * keeps both the fetched data and the decoded result on disk.
     */
    private fun bindImage(glide: GlideRequests, view: AppCompatImageView, image: String) {
        glide
            .load(view.context)
            .load(image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_fluent_emoji_hint_48_regular)
            .into(view)
    }

    override fun viewType(): Int {
        return 2
    }

    override fun changeAccessStatus(accessStatus: Int?, position: Int) {
        TODO("Not yet implemented")
    }

    override fun onViewRecycled() {
        b.lottie.clearAnimationDrawable()
    }

    override fun onClick(v: View?) {
        if (v?.id == b.root.id) {
            // A pack without a name does nothing on tap.
            model?.sticker?.name?.let { callback.onStickerPackPressed(it) }
        }
    }
}
