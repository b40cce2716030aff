/*
 * Shows a paged list of sticker collections of the type given by the "packType" argument, and
 * turns the view holder's buy, gift, add, delete and pack taps into view-model calls or
 * navigation. onViewCreated reads membership flags from the profile view model and hands the
 * loaders to the view holder. It fetches the first page only when the list is empty, then observes
 * both the list and the owned-sticker ids. A purchase finished in the payment bottom sheet comes
 * back as a child fragment result and reloads the owned stickers.
 */
package org.elvefen.sticker_store.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.openPremiumActivity
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.StickerCollectionType
import org.elvefen.request.models.StickerGiftData
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.views.interfaces.PaidStickersCallback
import org.elvefen.sticker_store.views.vh.FragmentAllStickersVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentAllStickersBinding
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentAllStickers : Fragment(), KoinComponent,
    PaidStickersCallback {
    private var _b: FragmentAllStickersBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val b get() = _b!!
    private val vh: FragmentAllStickersVh = FragmentAllStickersVh(this)
    /**
     * These view models are resolved through Koin when the fragment object is constructed, before
     * any view exists.
     */
    private val vm: StickerListViewModel = get()
    private val myVm: MyStickersViewModel = get()
    private val myProfileVm: MyProfileViewModel = get()

    /**
     * Blocks further page requests from onPaginationCallback until the stickers observer runs
     * again and resets it.
     */
    private var isLoading = false
    /**
     * Read once in onViewCreated; later changes to the profile are not picked up here.
     */
    private var isPremium = false
    private var isVerified = false

    /**
     * Null when the fragment has no arguments; getInt gives 0 if arguments exist but lack the key.
     */
    private val packType by lazy { arguments?.getInt("packType") }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _b = FragmentAllStickersBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the destroyed view hierarchy is not held while the fragment stays alive.
        _b = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listens on childFragmentManager because the bottom sheet is shown there with this key,
        // and the listener is removed with the view.
        childFragmentManager.setFragmentResultListener(
            PAYMENT_RESULT_KEY,
            viewLifecycleOwner
        ) { _, bundle ->
            val paymentResult =
                bundle.getString("paymentResult")
            // Any other or missing result is ignored; on a purchase, owned stickers are cleared
            // before the forced reload.
            if (paymentResult == "stickerPurchased") {
                myVm.clear()
                myVm.getMyStickers(true)
            }
        }

        // May be null if the profile has not loaded; the flags are then computed on a null
        // receiver.
        val profileModel = myProfileVm.myProfileData.value
        isPremium = profileModel?.membershipTypes.isPremium()
        isVerified = profileModel?.membershipTypes.isVerified()
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.setGlide(GlideApp.with(view.context))
        vh.onViewCreated(b, isPremium, isVerified)

        // A null list does not fetch, and a non-empty one is kept as is, for example after
        // returning from a pack screen.
        if (vm.stickers.value?.isEmpty() == true) {
            packType?.let {
                vm.fetchCollectionByType(it)
            }
        }

        // Matched against enum ordinals; any other type keeps the layout's own title.
        if (packType == StickerCollectionType.NEW.ordinal) {
            vh.setTitle(requireContext().getString(R.string.new_category))
        } else if (packType == StickerCollectionType.Popular.ordinal) {
            vh.setTitle(requireContext().getString(R.string.popular))
        }

        vm.stickers.observe(viewLifecycleOwner) {
            // A cursor of null or "0" replaces the adapter data, while any other cursor appends
            // the emitted items.
            if (vm.cursor != null && vm.cursor != "0") {
                vh.appendData(it)
            } else {
                vh.setAdapterData(it)
            }
            isLoading = false

        }

        // Refresh the row of the pack whose state changed
        myVm.myStickerIds.observe(viewLifecycleOwner) {
            val list = vm.stickers.value
            if (!list.isNullOrEmpty()) {
                list.forEachIndexed { index, stickerViewItem ->
                    if (stickerViewItem.sticker?.id == it.first.toInt()) {
                        vh.notifyAdapter(index, it.second.toInt())
                    }
                }
            }
        }
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {
        // Fires only at the final row: with 20 items, lastVisibleItem must be 19.
        if (!isLoading && lastVisibleItem == totalItem - 1) {
            isLoading = true
            // A page is requested only when the cursor is non-empty and not "0".
            if (vm.cursor.isNullOrEmpty().not() && vm.cursor != "0") packType?.let {
                vm.fetchCollectionByType(
                    it
                )
            }
        }
    }

    override fun onStickerPackPressed(packName: String) {
        val bundle = bundleOf("packName" to packName)
        findNavController().navigate(R.id.action_to_fragment_sticker_pack, bundle)
    }

    override fun onBuyBtnPressed(
        stickerData: StickerGiftData, item: StickerViewItem, isAdded: ((Boolean) -> Unit)?
    ) {
        // The bottom sheet reports back under PAYMENT_RESULT_KEY. If formattedPrice is null, the
        // label is built from totalPrice and currency.
        PaymentBottomSheet.create(
            null,
            title = stickerData.title,
            desc = stickerData.name,
            price = stickerData.formattedPrice ?: "${stickerData.totalPrice} ${stickerData.currency}",
            stickerData.img,
            stickerData.tgs,
            PaymentViewModel.PaymentType.StickerBuy(stickerData.id),
            null,
            resultRequestKey = PAYMENT_RESULT_KEY
        ).show(childFragmentManager, "BOTTOM")
    }

    override fun onGiftBtnPressed(giftData: StickerGiftData) {
        val bundle = bundleOf(
            "from_sticker_store" to true, "sticker_gift" to giftData
        )
        findNavController().navigate(R.id.action_to_fragment_gift_contacts, bundle)
    }

    override fun onAddPremiumSticker(
        item: StickerViewItem, isAdded: ((Boolean) -> Unit)?
    ) {
        // If the user is neither premium nor verified, the premium screen opens and isAdded is
        // never invoked.
        if (isPremium.not() && isVerified.not()) {
            requireContext().openPremiumActivity(1)
        } else {
            myVm.addStickerPack(item) {
                isAdded?.invoke(it)
            }
        }
    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {
        myVm.addStickerPack(item)
    }

    override fun onDeleteBtnPressed(stickerId: Int) {
        // The type is looked up from the current list before the delete is sent.
        val type = vm.getStickerType(stickerId)
        myVm.deleteStickerPack(stickerId, type)
    }

    private companion object {
        const val PAYMENT_RESULT_KEY = "allStickersPaymentResult"
    }
}
