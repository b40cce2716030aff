/*
 * Drives the screen of one opened pack. onViewCreated keeps the binding, builds a 4-column grid of
 * stickers and shows the loading state. onDataReceived stores the pack, shows its details and
 * calls render, which derives the lock, gift and action button from the pack's type and access
 * status. Clicks dispatch to share, gift or onActionPressed. Each action changes pack.accessStatus
 * locally and renders again, right away or, after an asynchronous result, through the root view's
 * post. Every public method returns early while the binding or pack is still missing.
 */
package org.elvefen.sticker_store.views.vh

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import org.elvefen.request.models.StickerAccessStatus
import org.elvefen.request.models.StickerByNameResponse
import org.elvefen.request.models.StickerGiftData
import org.elvefen.request.models.StickerPack
import org.elvefen.request.models.StickerPackType
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.PaidStickersModel
import org.elvefen.sticker_store.views.interfaces.FragmentStickerPackCallBack
import org.elvefen.sticker_store.views.interfaces.PaidStickersCallback
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentStickerPackBinding
import org.thoughtcrime.securesms.mms.GlideRequests

/**
 * One opened sticker pack: its title, author and stickers, and the actions its access status
 * allows (add, delete, buy, gift, share). Call setGlide and setTgsLoader before onViewCreated.
 */
class FragmentStickerPackVh(
    private val callback: FragmentStickerPackCallBack,
    private val paidCallback: PaidStickersCallback,
) : View.OnClickListener {
    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null
    private var adapter: StickerAdapter? = null
    /**
     * Null until onViewCreated. Until then onDataReceived, onError, render and onClick return
     * without effect.
     */
    private var b: FragmentStickerPackBinding? = null

    /**
     * Set by onDataReceived and changed in place by the click actions, so render always reflects
     * the latest local status.
     */
    private var pack: StickerPack? = null
    private var openedByConversation = false
    /**
     * Premium or verified. Only the lock icon of Premium packs depends on it.
     */
    private var isSubscribed = false

    fun onViewCreated(b: FragmentStickerPackBinding) {
        this.b = b
        adapter = StickerAdapter(
            StickerAdapter.StickerAdapterParams(callback = callback, glide = glide, tgsLoader = tgsLoader)
        )
        // Stickers are laid out 4 per row.
        b.stickersRecycler.layoutManager = GridLayoutManager(b.root.context, 4)
        b.stickersRecycler.adapter = adapter
        b.action.setOnClickListener(this)
        b.gift.setOnClickListener(this)
        b.share.setOnClickListener(this)
        // The screen starts in the loading state: buttons and error stay hidden until
        // onDataReceived or onError.
        b.loading.visibility = View.VISIBLE
        b.buttons.visibility = View.GONE
        b.error.visibility = View.GONE
    }

    fun setAdapterData(data: List<StickerViewItem>) {
        adapter?.submitData(data)
    }

    fun onDataReceived(
        response: StickerByNameResponse,
        openedByConversation: Boolean,
        isPremium: Boolean,
        isVerified: Boolean
    ) {
        // Without a binding nothing changes, not even the loading indicator.
        val b = b ?: return
        val pack = response.pack
        b.loading.visibility = View.GONE
        // A response without a pack is shown as the error state.
        if (pack == null) {
            onError()
            return
        }
        this.pack = pack
        this.openedByConversation = openedByConversation
        this.isSubscribed = isPremium || isVerified
        b.error.visibility = View.GONE
        b.title.text = pack.title
        b.author.text = pack.name
        b.price.visibility = View.GONE
        // A price is shown only for Paid packs. Free and premium packs keep it hidden.
        if (pack.packType == StickerPackType.Paid.value) {
            // formattedPrice wins. Otherwise the amount and currency are joined and trimmed, so an
            // amount of 2.5 with no currency gives "2.5". With no price at all, the label stays
            // hidden.
            val price = pack.price?.formattedPrice
                ?: pack.price?.amount?.let { amount -> "$amount ${pack.price.currency.orEmpty()}".trim() }
            if (price != null) {
                b.price.visibility = View.VISIBLE
                b.price.text = price
            }
        }
        b.buttons.visibility = View.VISIBLE
        render()
    }

    fun onError() {
        val b = b ?: return
        b.loading.visibility = View.GONE
        b.buttons.visibility = View.GONE
        b.error.visibility = View.VISIBLE
    }

    /**
     * Returns false until a pack has been received.
     */
    fun isPaid(): Boolean = pack?.packType == StickerPackType.Paid.value

    fun setTgsLoader(tgsLoader: TGSRequestManager) {
        this.tgsLoader = tgsLoader
    }

    fun setGlide(glide: GlideRequests) {
        this.glide = glide
    }

    private fun render() {
        val b = b ?: return
        val pack = pack ?: return
        val context = b.root.context
        // Both enums are looked up from the raw ints stored on the pack.
        val status = StickerAccessStatus.fromValue(pack.accessStatus)
        val type = StickerPackType.fromValue(pack.packType)
        // A paid pack can be gifted whatever the user's own status is.
        b.gift.visibility = if (type == StickerPackType.Paid) View.VISIBLE else View.GONE
        // The lock appears only on Premium packs for users who are neither premium nor verified.
        b.lockedIcon.visibility =
            if (type == StickerPackType.Premium && !isSubscribed) View.VISIBLE else View.GONE
        b.action.isEnabled = status != StickerAccessStatus.WAITING
        // ACTIVE shows a red "delete". Every other state is blue. For example, an INACTIVE Paid
        // pack shows "buy", while an AVAILABLE Paid pack shows "add", because it is already owned.
        val (text, color) = when (status) {
            StickerAccessStatus.ACTIVE -> R.string.delete to R.color.button_red_color
            StickerAccessStatus.WAITING -> R.string.please_wait to R.color.signal_colorPrimary
            StickerAccessStatus.AVAILABLE -> R.string.add_stickerpack to R.color.signal_colorPrimary
            else -> (if (type == StickerPackType.Paid) R.string.buy else R.string.add_stickerpack) to R.color.signal_colorPrimary
        }
        b.action.text = context.getString(text)
        b.action.backgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(context.resources, color, null))
    }

    /**
     * The cover URL fills both tgs and img. A missing amount becomes a total price of 0.
     */
    private fun giftData(pack: StickerPack) = StickerGiftData(
        id = pack.id,
        title = pack.title,
        name = pack.name,
        type = pack.cover?.type,
        tgs = pack.cover?.url,
        img = pack.cover?.url,
        totalPrice = pack.price?.amount ?: 0f,
        currency = pack.price?.currency,
        storePriceTierId = pack.storePriceTierId,
        formattedPrice = pack.price?.formattedPrice
    )

    /**
     * Taps before the pack arrives are ignored.
     */
    override fun onClick(v: View?) {
        val b = b ?: return
        val pack = pack ?: return
        when (v?.id) {
            // A pack without a name cannot be shared.
            b.share.id -> pack.name?.let { callback.shareStickerPack(it) }
            b.gift.id -> paidCallback.onGiftBtnPressed(giftData(pack))
            b.action.id -> onActionPressed(pack)
        }
    }

    private fun onActionPressed(pack: StickerPack) {
        val item = PaidStickersModel(sticker = pack)
        val type = StickerPackType.fromValue(pack.packType)
        when (StickerAccessStatus.fromValue(pack.accessStatus)) {
            StickerAccessStatus.ACTIVE -> {
                callback.onDeleteBtnPressed(pack.id)
                // A deleted Paid pack goes to AVAILABLE rather than INACTIVE, so the next tap adds
                // it again instead of asking to buy it.
                pack.accessStatus =
                    if (type == StickerPackType.Paid) StickerAccessStatus.AVAILABLE.value else StickerAccessStatus.INACTIVE.value
                render()
            }

            // Taps while WAITING do nothing, matching the disabled button.
            StickerAccessStatus.WAITING -> {}

            // AVAILABLE adds directly, whatever the pack's type.
            StickerAccessStatus.AVAILABLE -> add(pack, item)

            else -> when (type) {
                // The pack becomes ACTIVE only once payment succeeds. post queues render on the
                // root view's UI thread. If the view is already gone, the status still changes but
                // nothing is drawn.
                StickerPackType.Paid -> paidCallback.onBuyBtnPressed(giftData(pack), item) { paid ->
                    if (paid) {
                        pack.accessStatus = StickerAccessStatus.ACTIVE.value
                        b?.root?.post { render() }
                    }
                }

                // The screen checks premium first; the pack counts as added only on success.
                StickerPackType.Premium -> paidCallback.onAddPremiumSticker(item) { added ->
                    if (added) {
                        // As with buying, render runs through post, and only after a successful
                        // result.
                        pack.accessStatus = StickerAccessStatus.ACTIVE.value
                        b?.root?.post { render() }
                    }
                }

                else -> add(pack, item)
            }
        }
    }

    /**
     * The pack is marked ACTIVE and rendered at once, without waiting for any result from
     * onAddStickerPackPressed.
     */
    private fun add(pack: StickerPack, item: PaidStickersModel) {
        callback.onAddStickerPackPressed(item)
        // Opened from a chat, the stickers already loaded here go to the chat's sticker store at
        // once.
        if (openedByConversation) {
            // A pack without loaded stickers is not written to the database.
            pack.stickers?.let { callback.insertStickerPackToDb(pack, it) }
        }
        pack.accessStatus = StickerAccessStatus.ACTIVE.value
        render()
    }
}
