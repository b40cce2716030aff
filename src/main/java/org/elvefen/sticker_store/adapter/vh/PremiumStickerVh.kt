/*
 * Shows one premium sticker pack as a list row and turns taps on it into callback calls. bind
 * stores the PremiumStickersModel in model, fills the texts, and derives the status label and the
 * action button from the pack's access status. changeAccessStatus reruns the same two helpers for
 * a partial update of an already bound row. onClick reads the status from the stored model, picks
 * delete, nothing or add, and writes the new status back into the model. One lottie drawable
 * belongs to each holder and is reused on every bind.
 */
package org.elvefen.sticker_store.adapter.vh

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.StickerAccessStatus
import org.elvefen.request.models.StickerType
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.PremiumStickersModel
import org.elvefen.sticker_store.views.interfaces.PremiumStickersCallback
import org.telegram.ui.Components.RLottieDrawable
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemPremiumStickerBinding
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * Row of the premium tab: a premium pack with its star, a lock for users who are not premium, and
 * an add or delete button driven by the pack's access status.
 */
class PremiumStickerVh(
    private val b: ItemPremiumStickerBinding,
    private val callback: BaseStickerInterface,
    private val glide: GlideRequests?,
    private val tgsLoader: TGSRequestManager?,
    private val isPremiumUser: Boolean
) : BaseStickerViewHolder(b), View.OnClickListener {

    /**
     * Strings, colors and icons are resolved once when the holder is created, so that
     * setButtonState and setStatusLabel only assign them on each bind.
     */
    private val addText = b.root.context.getString(R.string.add_stickerpack)
    private val deleteText = b.root.context.getString(R.string.delete)
    private val newText = b.root.context.getString(R.string.new_category)
    private val addedText = b.root.context.getString(R.string.added)
    private val blueColor = ResourcesCompat.getColor(b.root.resources, R.color.signal_colorPrimary, null)
    private val redColor = ResourcesCompat.getColor(b.root.resources, R.color.button_red_color, null)
    private val addIcon = AppCompatResources.getDrawable(b.root.context, R.drawable.ic_fluent_add_16_regular)
    private val deleteIcon = AppCompatResources.getDrawable(b.root.context, R.drawable.ic_fluent_delete_16_regular)

    /**
     * 70 dp is converted to pixels for this context and used for both the width and the height of
     * the drawable that TGS covers render into.
     */
    private val lottieSize = AndroidUtilities.newDp(itemView.context, 70f)
    private val stickerLottieDrawable = RLottieDrawable(lottieSize, lottieSize, false)

    /**
     * Set only by bind. onClick returns early while this is null, so taps before the first bind
     * are ignored.
     */
    private var model: PremiumStickersModel? = null

    init {
        b.action.setOnClickListener(this)
        b.root.setOnClickListener(this)
    }

    override fun bind(item: StickerViewItem, position: Int) {
        // Items of any other type leave the row and model as they were.
        if (item !is PremiumStickersModel) return
        model = item
        val pack = item.sticker
        b.title.text = pack.title
        b.author.text = pack.name
        b.star.visibility = View.VISIBLE
        // The star is always shown, and the lock shows whenever the user is not premium, whatever
        // the pack's status.
        b.lockedIcon.visibility = if (isPremiumUser) View.GONE else View.VISIBLE
        setStatusLabel(pack.accessStatus, pack.metaTags)
        setButtonState(pack.accessStatus)

        // Both cover views are hidden first, so a recycled row never shows the previous pack's
        // cover. If the cover or its URL is missing, the row stays with neither view shown.
        b.sticker.visibility = View.GONE
        b.lottie.visibility = View.GONE
        val url = pack.cover?.url ?: return
        // Only TGS and WEBP covers are drawn. Any other type leaves both views hidden.
        when (StickerType.fromValue(pack.cover.type)) {
            StickerType.TGS -> {
                b.lottie.visibility = View.VISIBLE
                // Each load targets this holder's single stickerLottieDrawable, so a rebind reuses
                // it rather than allocating a new one.
                tgsLoader?.load(url, pack.name.toString())?.into(stickerLottieDrawable, b.lottie)
            }

            StickerType.WEBP -> {
                b.sticker.visibility = View.VISIBLE
                glide?.let { bindImage(it, b.sticker, url) }
            }

            else -> {}
        }
    }

    private fun setStatusLabel(accessStatus: Int, metaTags: List<String>?) {
        when {
            // The "New" tag takes precedence: a pack that is both tagged New and ACTIVE shows
            // "New", not "Added".
            metaTags?.contains("New") == true -> {
                b.status.visibility = View.VISIBLE
                b.status.text = newText
            }

            accessStatus == StickerAccessStatus.ACTIVE.value -> {
                b.status.visibility = View.VISIBLE
                b.status.text = addedText
            }

            else -> b.status.visibility = View.GONE
        }
    }

    private fun setButtonState(accessStatus: Int) {
        // WAITING disables the button. onClick ignores WAITING as well, so an in-flight request
        // cannot be started a second time.
        b.action.isEnabled = accessStatus != StickerAccessStatus.WAITING.value
        when (StickerAccessStatus.fromValue(accessStatus)) {
            StickerAccessStatus.ACTIVE -> {
                b.action.text = deleteText
                b.action.icon = deleteIcon
                b.action.backgroundTintList = ColorStateList.valueOf(redColor)
            }

            StickerAccessStatus.WAITING -> {
                // WAITING sets no tint, so the button keeps whichever tint the previous state gave
                // it.
                b.action.text = b.root.context.getString(R.string.please_wait)
                b.action.icon = null
            }

            else -> {
                b.action.text = addText
                b.action.icon = addIcon
                b.action.backgroundTintList = ColorStateList.valueOf(blueColor)
            }
        }
    }

    private fun bindImage(glide: GlideRequests, view: AppCompatImageView, image: String) {
        glide.load(image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_fluent_emoji_hint_48_regular)
            .into(view)
    }

    override fun viewType(): Int = StickerViewItem.PREMIUM_STICKER

    /**
     * A null status leaves the row untouched. The label is recomputed with the stored model's
     * tags, so the "New" precedence from bind still holds.
     */
    override fun changeAccessStatus(accessStatus: Int?, position: Int) {
        accessStatus?.let {
            setButtonState(it)
            setStatusLabel(it, model?.sticker?.metaTags)
        }
    }

    override fun onViewRecycled() {
        // Clears the animation so that a recycled holder stops showing the previous pack before it
        // is bound again.
        b.lottie.clearAnimationDrawable()
    }

    override fun onClick(v: View?) {
        val item = model ?: return
        when (v?.id) {
            // The status here is the model's, which this method changes itself. For example, after
            // a delete the status is INACTIVE, so the next tap takes the add path even if the
            // views have not been redrawn yet.
            b.action.id -> when (StickerAccessStatus.fromValue(item.sticker.accessStatus)) {
                StickerAccessStatus.ACTIVE -> {
                    callback.onDeleteBtnPressed(item.sticker.id)
                    item.sticker.accessStatus = StickerAccessStatus.INACTIVE.value
                }

                StickerAccessStatus.WAITING -> {}

                // Adding goes through the premium check of the screen; the pack counts as added
                // only when it reports success.
                else -> (callback as? PremiumStickersCallback)?.onAddPremiumSticker(item) { added ->
                    if (added) item.sticker.accessStatus = StickerAccessStatus.ACTIVE.value
                }
            }

            // A pack without a name ignores taps on the row.
            b.root.id -> item.sticker.name?.let { callback.onStickerPackPressed(it) }
        }
    }
}
