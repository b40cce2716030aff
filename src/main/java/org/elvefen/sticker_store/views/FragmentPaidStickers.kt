/*
 * Shows a paginated list of paid sticker packs and turns taps in that list into buying, gifting,
 * adding, deleting or opening a pack. Stickers flow from StickerListViewModel's LiveData into the
 * view holder, which replaces or appends rows depending on the cursor. Ownership changes from
 * MyStickersViewModel refresh only the matching row. A purchase opens a payment bottom sheet in
 * the child fragment manager, which reports back as a fragment result under PAYMENT_RESULT_KEY and
 * triggers a reload of owned stickers.
 */
package org.elvefen.sticker_store.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.request.models.RequestStickerTypeBody
import org.elvefen.request.models.StickerGiftData
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.views.interfaces.PaidStickersCallback
import org.elvefen.sticker_store.views.vh.FragmentPaidStickersVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentPaidStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentPaidStickers : Fragment(), KoinComponent, PaidStickersCallback, BottomSheetDragControl {

    private companion object {
        /**
         * The payment sheet is given this key as its resultRequestKey, and onViewCreated listens
         * on the same key, so both uses must match for a purchase to refresh the list.
         */
        const val PAYMENT_RESULT_KEY = "paidStickersPaymentResult"
    }

    private var _b: FragmentPaidStickersBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val b get() = _b!!

    private var vh = FragmentPaidStickersVh(this, this)
    private val vm: StickerListViewModel = get()
    private val myVm: MyStickersViewModel = get()

    /**
     * Set in onPaginationCallback and cleared when the next stickers value arrives, so only one
     * page request is sent per scroll to the end.
     */
    private var isLoading = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _b = FragmentPaidStickersBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.setFragmentResultListener(
            PAYMENT_RESULT_KEY,
            viewLifecycleOwner
        ) { _, bundle ->
            if (bundle.getString("paymentResult") == "stickerPurchased") {
                // Clears the owned list, then reloads it from the start with init = true, so the
                // newly bought pack shows as owned.
                myVm.clear()
                myVm.getMyStickers(init = true)
            }
        }
        vh.setGlide(GlideApp.with(view.context))
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.onViewCreated(b)

        // Fetches only when the list is known to be empty; a null value skips the fetch, and
        // stickers already held by the view model are shown as they are.
        if (vm.stickers.value?.isEmpty() == true) {
            vm.fetchStickersByType(RequestStickerTypeBody(packType = PAID_STICKERS, limit = 10))
        }

        // A cursor that is neither null nor "0" marks a later page, so its items are appended;
        // otherwise they replace the list.
        vm.stickers.observe(viewLifecycleOwner) { item ->
            if (vm.cursor != null && vm.cursor != "0") {
                vh.appendData(item)
            } else {
                vh.setData(item)
            }
            isLoading = false
        }

        // The pair's first value is matched against each row's sticker id, and its second value is
        // passed on; a pair (42, 1) updates only the row whose sticker id is 42.
        myVm.myStickerIds.observe(viewLifecycleOwner) {
            val items = vm.stickers.value
            if (!items.isNullOrEmpty()) {
                items.forEachIndexed { index, stickerViewItem ->
                    if (stickerViewItem.sticker?.id == it.first.toInt()) {
                        vh.notifyAdapter(index, it.second.toInt())
                    }
                }
            }
        }
    }

    override fun onAddPremiumSticker(item: StickerViewItem, isAdded: ((Boolean) -> Unit)?) {
    }

    override fun onBuyBtnPressed(
        stickerData: StickerGiftData,
        item: StickerViewItem,
        isAdded: ((Boolean) -> Unit)?
    ) {
        // Lottie data is passed only for "tgs" stickers. When formattedPrice is null, the price is
        // built from the total and the currency, giving "5 " followed by the currency.
        PaymentBottomSheet.create(
            lottie = if (stickerData.type == "tgs") stickerData.tgs else null,
            badge = null,
            title = stickerData.title,
            desc = stickerData.name,
            price = stickerData.formattedPrice ?: "${stickerData.totalPrice} ${stickerData.currency}",
            imagePath = stickerData.img,
            paymentType = PaymentViewModel.PaymentType.StickerBuy(stickerData.id),
            resultRequestKey = PAYMENT_RESULT_KEY
        )
            .show(childFragmentManager, "BOTTOM")
    }

    override fun onGiftBtnPressed(giftData: StickerGiftData) {
        val navDirections = Bundle().apply {
            putBoolean("from_sticker_store", true)
            this.putParcelable("sticker_gift", giftData)
        }
        findNavController().navigate(
            R.id.action_to_fragment_gift_contacts,
            navDirections
        )
    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {
        myVm.addStickerPack(item)
    }

    override fun onDeleteBtnPressed(stickerId: Int) {
        myVm.deleteStickerPack(stickerId, isPaid = true)
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {
       // isLoading is set even when the cursor is empty or "0" and no request goes out, so it
       // stays set until another stickers value arrives.
       if (!isLoading && lastVisibleItem == totalItem - 1) {
           isLoading = true
           if (!vm.cursor.isNullOrEmpty() && vm.cursor != "0") {
               vm.fetchStickersByType(RequestStickerTypeBody(
                   packType = PAID_STICKERS,
                   limit = 10
               ))
           }
       }
    }

    override fun onStickerPackPressed(packName: String) {
        val bundle = Bundle().apply {
            putString("packName", packName)
        }
        findNavController().navigate(R.id.action_to_fragment_sticker_pack, bundle)
    }

    /**
     * Forwards to the grandparent fragment only if it implements BottomSheetDragControl; otherwise
     * the call does nothing.
     */
    override fun setSheetDraggable(enabled: Boolean) {
        (parentFragment?.parentFragment as? BottomSheetDragControl)?.setSheetDraggable(enabled)
    }
}

/**
 * Pack type sent with every sticker request from this screen.
 */
private const val PAID_STICKERS = "paid"
