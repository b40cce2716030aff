/*
 * Binds one sticker-pack row in a store list: title, author, cover image or animation, pack-type
 * badges, and a single action button whose label, icon and tint follow the pack's access status.
 * bind stores the item in model, and every click is then routed through that model to the
 * callback. setButtonState is the only code that paints the action button, run from bind and from
 * changeAccessStatus. Clicks change the model's accessStatus directly, but the button is only
 * repainted on the next bind or changeAccessStatus call.
 */
package org.elvefen.sticker_store.adapter.vh

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.StickerAccessStatus
import org.elvefen.request.models.StickerGiftData
import org.elvefen.request.models.StickerPackType
import org.elvefen.request.models.StickerType
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.PaidStickersModel
import org.elvefen.sticker_store.views.interfaces.PaidStickersCallback
import org.telegram.ui.Components.RLottieDrawable
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemPaidStickerBinding
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * Row holder for paid, free and premium packs. One instance is reused across many items, so each
 * bind must reset every view it may have changed for an earlier item.
 */
class PaidStickerVh(
    private val b: ItemPaidStickerBinding,
    private val callback: BaseStickerInterface,
    private val glide: GlideRequests?,
    private val tgsLoader: TGSRequestManager?,
    private val isPremiumUser: Boolean
) : BaseStickerViewHolder(b), View.OnClickListener {
    private val buyText = b.root.context.getString(R.string.buy)
    private val addStickerPack = b.root.context.getString(R.string.add_stickerpack)
    private val newText = b.root.context.getString(R.string.new_category)
    private val added = b.root.context.getString(R.string.added)
    /**
     * Used only to tint the action button's icon in the ACTIVE (delete) state.
     */
    private var whiteColor = ResourcesCompat.getColor(
        b.root.resources,
        R.color.link_background_light_color, null
    )

    private val delete = b.root.context.getString(R.string.delete)
    /**
     * Red background tint for the delete state; the blue color below is used for the buy and add
     * states.
     */
    private var bgColor: Int = ResourcesCompat.getColor(
        b.root.resources,
        R.color.button_red_color, null
    )

    private var blueColor = ResourcesCompat.getColor(
        b.root.resources,
        R.color.signal_colorPrimary, null
    )

    private var deleteIcon = AppCompatResources.getDrawable(
        b.root.context,
        R.drawable.ic_fluent_delete_16_regular
    )

    /**
     * One 70 dp Lottie drawable per holder, reused for every TGS cover this holder shows.
     */
    private val lottieSize = AndroidUtilities.newDp(itemView.context, 70f)
    private var stickerLottieDrawable =
        RLottieDrawable(lottieSize, lottieSize, false)

    private val stickerIcon = AppCompatResources.getDrawable(
        b.root.context,
        R.drawable.ic_fluent_sticker_24_regular
    )

    private var addIcon = AppCompatResources.getDrawable(
        b.root.context,
        R.drawable.ic_fluent_add_16_regular
    )

    /**
     * Last pack passed to bind; stays null until the first matching bind, and until then onClick
     * does nothing.
     */
    private var model: PaidStickersModel? = null

    init {
        // One listener serves all three views; onClick tells them apart by view id.
        b.gift.setOnClickListener(this)
        b.action.setOnClickListener(this)
        b.root.setOnClickListener(this)
    }

    override fun bind(item: StickerViewItem, position: Int) {
        // Items of any other type are ignored and the previous model is kept.
        if (item !is PaidStickersModel) return
        model = item
        model?.let {
            // The button is painted before the badges, so its state reflects the accessStatus
            // stored in the model at bind time.
            setButtonState(it.sticker.accessStatus, it.sticker.packType)
            // Reset for every bind; only the Premium branch can show it again, so a recycled row
            // never keeps a lock icon from an earlier premium pack.
            b.lockedIcon.visibility = View.GONE
            when (StickerPackType.fromValue(it.sticker.packType)) {
                StickerPackType.Free -> {
                    b.apply {
                        status.visibility = View.GONE
                        gift.visibility = View.GONE
                        price.visibility = View.GONE
                        star.visibility = View.GONE
                    }
                }

                StickerPackType.Paid -> {
                    b.apply {
                        star.visibility = View.GONE
                        gift.visibility = View.GONE
                        status.visibility = View.VISIBLE
                        // A non-blank formatted price is preferred; otherwise the raw fields are
                        // joined, e.g. amount 1.99 with currency "USD" gives "1.99 USD".
                        val priceFormatted = it.sticker.price?.formattedPrice
                        if (!priceFormatted.isNullOrBlank()) {
                            this.price.visibility = View.VISIBLE
                            price.text = priceFormatted
                        } else if (!it.sticker.price?.currency.isNullOrEmpty() &&
                            it.sticker.price?.amount != null
                        ) {
                            this.price.visibility = View.VISIBLE
                            price.text =
                                "${it.sticker.price.amount} ${it.sticker.price.currency}"
                        }


                        // A "New" meta tag wins over every access status. Otherwise only status 1
                        // shows the "added" label, and any other value, 3 included, hides the
                        // badge.
                        if (it.sticker.metaTags?.contains("New") == true) {
                            status.text = newText
                        } else if (it.sticker.accessStatus == 3) {
                            status.visibility = View.GONE
                        } else if (it.sticker.accessStatus == 1) {
                            status.text = added
                        } else {
                            status.visibility = View.GONE
                        }
                    }
                }

                StickerPackType.Premium -> {
                    b.apply {
                        gift.visibility = View.GONE
                        price.visibility = View.GONE
                        star.visibility = View.VISIBLE
                        status.visibility = View.VISIBLE

                        // Same precedence as for paid packs: "New" first, then "added" for status
                        // 1, else hidden.
                        if (it.sticker.metaTags?.contains("New") == true) {
                            status.text = newText
                        } else if (it.sticker.accessStatus == 1) {
                            status.text = added
                        } else {
                            status.visibility = View.GONE
                        }
                        // The lock is shown on premium packs only to users without premium.
                        if (isPremiumUser) {
                            lockedIcon.visibility = View.GONE
                        } else {
                            lockedIcon.visibility = View.VISIBLE
                        }
                    }
                }

                else -> {}
            }

            b.apply {
                title.text = it.sticker.title
                author.text = it.sticker.name

                val url = it.sticker.cover?.url
                // Both cover views are hidden first, so a missing URL or an unknown cover type
                // leaves the row with no cover at all.
                sticker.visibility = View.GONE
                lottie.visibility = View.GONE
                if (!url.isNullOrEmpty()) {
                    when (StickerType.fromValue(it.sticker.cover.type)) {
                        StickerType.WEBP -> {
                            sticker.visibility = View.VISIBLE
                            // If no Glide instance was supplied, the image view is made visible
                            // but nothing is loaded into it.
                            glide?.let { glide ->
                                bindImage(glide, sticker, url)
                            }
                        }

                        StickerType.TGS -> {
                            lottie.visibility = View.VISIBLE
                            // The pack name is passed as the loader's second argument, and the
                            // result is drawn through this holder's shared Lottie drawable.
                            it.sticker.cover.url?.let { url ->
                                tgsLoader?.load("$url", "${it.sticker.name}")
                                    ?.into(stickerLottieDrawable, lottie)
                            }
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Loads the cover URL with full disk caching and shows an emoji hint drawable if loading
     * fails.
     */
    private fun bindImage(glide: GlideRequests, view: AppCompatImageView, image: String) {
        glide.load(view.context).load(image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_fluent_emoji_hint_48_regular)
            .into(view)
    }

    private fun setButtonState(accessStatus: Int, type: String?) {
        // The button is disabled only while waiting; every other status leaves it enabled.
        b.action.isEnabled = accessStatus != StickerAccessStatus.WAITING.value

        when (StickerAccessStatus.fromValue(accessStatus)) {
            // A paid pack the user does not own shows Buy with a sticker icon. Free, premium and
            // unknown (null) types show Add with a plus icon.
            StickerAccessStatus.INACTIVE -> {

                if (type == StickerPackType.Paid.value) {
                    b.action.text = buyText
                    b.action.icon = stickerIcon
                } else {
                    b.action.text = addStickerPack
                    b.action.icon = addIcon
                }

                b.action.backgroundTintList = ColorStateList.valueOf(blueColor)
            }

            StickerAccessStatus.ACTIVE -> {
                b.action.text = delete
                b.action.backgroundTintList = ColorStateList.valueOf(bgColor)
                b.action.icon = deleteIcon
                // Only this state sets an icon tint, making the delete icon use the light link
                // color on the red background.
                TextViewCompat.setCompoundDrawableTintList(
                    b.action,
                    ColorStateList.valueOf(whiteColor)
                )
            }

            StickerAccessStatus.AVAILABLE -> {
                b.action.text = addStickerPack
                b.action.backgroundTintList = ColorStateList.valueOf(blueColor)
                b.action.icon = addIcon
            }

            StickerAccessStatus.WAITING -> {
                // The background tint is left as it was, so the button keeps the color of its
                // previous state.
                b.action.text = b.root.context.getString(R.string.please_wait)
                b.action.icon = null
            }

            else -> {

            }
        }
    }

    /**
     * Fixed value this holder reports to the base holder contract.
     */
    override fun viewType(): Int {
        return 3
    }

    override fun onViewRecycled() {
        // Detaches the animation from the view when the row is recycled; the drawable object
        // itself is kept and reused on the next TGS bind.
        b.lottie.clearAnimationDrawable()
    }


    /**
     * A null status is ignored. The pack type comes from the current model, so before any bind it
     * is null and an INACTIVE status falls back to the Add label instead of Buy.
     */
    override fun changeAccessStatus(accessStatus: Int?, position: Int) {
        accessStatus?.let {
            setButtonState(
                it,
                model?.sticker?.packType
            )
        }
    }

    override fun onClick(v: View?) {
        // Each branch builds on the stored model, so clicks before the first bind are ignored.
        model?.let {
            // The gift request copies id, title, name and price data. The cover URL fills both img
            // and tgs, and a missing price amount becomes 0f.
            if (v?.id == R.id.gift) {
                if (callback is PaidStickersCallback) {
                    callback.onGiftBtnPressed(
                        StickerGiftData(
                            id = it.sticker.id,
                            title = it.sticker.title,
                            name = it.sticker.name,
                            type = it.sticker.cover?.type,
                            img = it.sticker.cover?.url,
                            tgs = it.sticker.cover?.url,
                            totalPrice = it.sticker.price?.amount ?: 0f,
                            currency = it.sticker.price?.currency,
                            storePriceTierId = it.sticker.storePriceTierId,
                            formattedPrice = it.sticker.price?.formattedPrice
                        )
                    )
                }
            } else if (v?.id == R.id.action) {
                if (callback is PaidStickersCallback) {
                    // The action taken follows the status stored in the model, which earlier
                    // clicks in this holder may already have changed.
                    when (StickerAccessStatus.fromValue(it.sticker.accessStatus)) {
                        StickerAccessStatus.INACTIVE -> {
                            if (it.sticker.packType == StickerPackType.Paid.value) {
                                if (it.sticker.accessStatus == StickerAccessStatus.INACTIVE.value) {
                                    callback.onBuyBtnPressed(
                                        StickerGiftData(
                                            id = it.sticker.id,
                                            title = it.sticker.title,
                                            name = it.sticker.name,
                                            type = it.sticker.cover?.type,
                                            img = it.sticker.cover?.url,
                                            tgs = it.sticker.cover?.url,
                                            totalPrice = it.sticker.price?.amount ?: 0f,
                                            currency = it.sticker.price?.currency,
                                            storePriceTierId = it.sticker.storePriceTierId,
                                            formattedPrice = it.sticker.price?.formattedPrice
                                        ),
                                        it
                                    ) { paid ->
                                        if (paid) {
                                            // Set only when the purchase callback reports success;
                                            // a failed or cancelled purchase leaves the status
                                            // unchanged.
                                            it.sticker.accessStatus = 1
                                        }
                                    }
                                } else if (it.sticker.accessStatus == StickerAccessStatus.AVAILABLE.value) {
                                    callback.onAddStickerPackPressed(it)
                                    // Toggles between 0 and 1: a status of 0 becomes 1 and 1
                                    // becomes 0.
                                    it.sticker.accessStatus =
                                        1 - it.sticker.accessStatus
                                }
                            } else if (it.sticker.packType == StickerPackType.Free.value) {
                                callback.onAddStickerPackPressed(it)
                                // The free pack is added and its status toggled right away,
                                // without waiting for any result from the callback.
                                it.sticker.accessStatus =
                                    1 - it.sticker.accessStatus
                            } else if (it.sticker.packType == StickerPackType.Premium.value) {
                                (callback as PaidStickersCallback).onAddPremiumSticker(
                                    it
                                ) {
                                    // Here it is the Boolean result of the callback. Unlike the
                                    // buy path, which captures the clicked item, this writes
                                    // through the holder's current model field.
                                    if (it) {
                                        model?.sticker?.accessStatus = 1
                                    }
                                }
                            }
                        }

                        StickerAccessStatus.ACTIVE -> {
                            // The delete callback is called first, then the local status is set by
                            // pack type without waiting for a result.
                            callback.onDeleteBtnPressed(it.sticker.id)
                            when (StickerPackType.fromValue(it.sticker.packType)) {
                                StickerPackType.Free -> {
                                    it.sticker.accessStatus =
                                        StickerAccessStatus.INACTIVE.value
                                }

                                // A removed paid pack goes to AVAILABLE instead of INACTIVE, so
                                // the next click adds it again through onAddStickerPackPressed and
                                // does not start another purchase.
                                StickerPackType.Paid -> {
                                    it.sticker.accessStatus =
                                        StickerAccessStatus.AVAILABLE.value
                                }

                                StickerPackType.Premium -> {
                                    it.sticker.accessStatus =
                                        StickerAccessStatus.INACTIVE.value
                                }

                                else -> {}
                            }
                        }

                        StickerAccessStatus.AVAILABLE -> {
                            callback.onAddStickerPackPressed(it)
                            // Re-adding an available pack sets the status to 1 straight away.
                            it.sticker.accessStatus = 1
                        }

                        StickerAccessStatus.WAITING -> {}
                        else -> {}
                    }
                }
            } else if (v?.id == b.root.id) {
                // This inner it is the pack name. The pack-open callback needs no
                // PaidStickersCallback, and nothing happens if the name is null.
                it.sticker.name?.let {
                    callback.onStickerPackPressed(it)
                }
            }
        }
    }

}
