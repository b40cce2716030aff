/*
 * Renders a free sticker pack row with its cover, title, author and an add or delete button, and
 * sends taps to the shared callback. bind stores the model and adapter position, styles the button
 * from accessStatus, and resets both image views. It then shows the Lottie view for TGS covers or
 * the image view for WEBP covers. changeAccessStatus restyles only the button, so the adapter can
 * show an add or delete without a full rebind. Colors, strings and icons are resolved once per
 * holder, and one 70dp RLottieDrawable is reused for every TGS cover. The holder reports view type
 * 1.
 */
package org.elvefen.sticker_store.adapter.vh

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.StickerType
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.FreeStickers
import org.telegram.ui.Components.RLottieDrawable
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemFreeStickerBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class FreeStickerVh(
    private val b: ItemFreeStickerBinding,
    private val callback: BaseStickerInterface,
    private val glide: GlideRequests?,
    private val tgsLoader: TGSRequestManager?,
) : BaseStickerViewHolder(b), View.OnClickListener {

    /**
     * Button colors, labels and icons for the two access states are read once here, so
     * setAccessStatus only swaps references.
     */
    private var bgColor = ResourcesCompat.getColor(b.root.resources, R.color.signal_colorPrimary, null)
    private var actionText = b.root.context.getString(R.string.add_stickerpack)
    private var redColor = ResourcesCompat.getColor(b.root.resources, R.color.button_red_color, null)
    private var deleteText = b.root.context.getString(R.string.delete)
    private var deleteIcon = AppCompatResources.getDrawable(
        b.root.context,
        R.drawable.ic_fluent_delete_16_regular
    )
    private var addIcon = AppCompatResources.getDrawable(
        b.root.context,
        R.drawable.ic_fluent_add_16_regular
    )
    private val lottieSize = AndroidUtilities.newDp(itemView.context, 70f)
    private var stickerLottieDrawable = RLottieDrawable(
        lottieSize,
        lottieSize,
        false
    )
    private var model: FreeStickers? = null
    private var position: Int? = null

    init {
        b.action.setOnClickListener(this)
        b.root.setOnClickListener(this)
    }

    override fun bind(item: StickerViewItem, position: Int) {
        if (item is FreeStickers) {
            val model = item
            this.model = model
            this.position = position
            val url = model.sticker?.cover?.url
            // Styled before the early return, so a pack without a cover still shows the matching
            // add or delete button.
            setAccessStatus(model.sticker?.accessStatus)

            b.sticker.visibility = View.GONE
            b.lottie.visibility = View.GONE
            b.title.text = model.sticker?.title
            b.author.text = model.sticker?.name
            // A null or empty URL ends bind after the button, images and texts are updated; model
            // and position are already stored, so taps act on this item.
            if (url.isNullOrEmpty()) {
                return
            }

            when (StickerType.fromValue(model.sticker.cover.type)) {
                StickerType.TGS -> {
                    b.lottie.visibility = View.VISIBLE
                    // Without a TGS loader, the Lottie view is still made visible but gets no
                    // animation.
                    if (tgsLoader != null) {
                        model.sticker.cover.url?.let { coverUrl ->
                            tgsLoader.load(coverUrl, model.sticker?.name.toString())
                                .into(stickerLottieDrawable, b.lottie)
                        }
                    }
                }

                StickerType.WEBP -> {
                    b.sticker.visibility = View.VISIBLE
                    glide?.let { bindImage(it, b.sticker, url) }
                }

                else -> {}
            }
        }
    }

    override fun viewType(): Int {
        return 1
    }

    private fun bindImage(glide: GlideRequests, view: AppCompatImageView, image: String) {
        // Shows the small emoji icon while loading and the emoji hint drawable on failure.
        // DiskCacheStrategy.ALL keeps both the fetched data and the decoded result on disk.
        glide
            .load(view.context)
            .placeholder(R.drawable.ic_fluent_emoji_20_regular)
            .load(image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_fluent_emoji_hint_48_regular)
            .into(view)
    }

    override fun onViewRecycled() {
        b.lottie.clearAnimationDrawable()
    }

    override fun onClick(v: View?) {
        // The action button and the row are separate click targets. The button adds or deletes
        // depending on access status, and the row opens the pack by name.
        if (v?.id == b.action.id) {
            // Any accessStatus other than 0 or 1, including null, makes the button do nothing. Add
            // receives the whole FreeStickers model, while delete receives only the sticker id.
            when (model?.sticker?.accessStatus) {
                // 0: pack not added yet
                0 -> {
                    model?.let { callback.onAddStickerPackPressed(it) }
                }
                // 1: pack already added
                1 -> {
                    model?.sticker?.id?.let { callback.onDeleteBtnPressed(it) }
                }
            }
        } else if (v?.id == b.root.id) {
            model?.sticker?.name?.let { callback.onStickerPackPressed(it) }
        }
    }

    private fun setAccessStatus(status: Int?) {
        // A status other than 0 or 1 leaves the button as it was last styled, which on a recycled
        // holder may be another pack's state.
        when (status) {
            0 -> {
                b.action.backgroundTintList = ColorStateList.valueOf(bgColor)
                b.action.text = actionText
                b.action.icon = addIcon
            }

            1 -> {
                b.action.backgroundTintList = ColorStateList.valueOf(redColor)
                b.action.text = deleteText
                b.action.icon = deleteIcon
            }
        }
    }

    /**
     * Only the button changes. onClick still reads the status from the stored model, not from this
     * argument.
     */
    override fun changeAccessStatus(accessStatus: Int?, position: Int) {
        setAccessStatus(accessStatus)
    }
}
