/*
 * Shows one sticker pack and handles the user's actions on it. The pack is loaded by name, or by
 * id when no name was passed. `StickerPackViewModel` LiveData feeds `FragmentStickerPackVh`, which
 * calls back into this fragment through both callback interfaces for add, delete, share, gift and
 * buy actions. Buying opens a `PaymentBottomSheet` in the child fragment manager. A
 * "stickerPurchased" result returned under `PAYMENT_RESULT_KEY` reloads the user's stickers and
 * the pack. Premium and verified flags are read from the profile view model when the view is
 * created, and they gate adding premium stickers.
 */
package org.elvefen.sticker_store.views

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import kotlin.math.max
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.generateMiniAppUrl
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.openPremiumActivity
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.StickerGiftData
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.viewModel.StickerPackViewModel
import org.elvefen.sticker_store.views.interfaces.FragmentStickerPackCallBack
import org.elvefen.sticker_store.views.interfaces.PaidStickersCallback
import org.elvefen.sticker_store.views.vh.FragmentStickerPackVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentStickerPackBinding
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentStickerPack: Fragment(),KoinComponent,FragmentStickerPackCallBack,
    PaidStickersCallback{
    private var _b: FragmentStickerPackBinding? = null
    /**
     * Valid only between `onCreateView` and `onDestroyView`; reading it outside that window throws
     * because `_b` is null.
     */
    private val b get() = _b!!
    private val vm: StickerPackViewModel = get()
    private val myVm: MyStickersViewModel = get()
    private val myProfileVm:MyProfileViewModel = get()
    /**
     * Built once per fragment instance with this fragment as both callbacks; each new view binding
     * is handed to it again in `onViewCreated`.
     */
    private val vh = FragmentStickerPackVh(this, this)
    /**
     * A missing argument yields an empty name, which makes both the initial load and the
     * post-purchase reload use `packId` instead.
     */
    private val packName by lazy {
        arguments?.getString(PACK_NAME) ?: ""
    }
    private val packId by lazy {
        arguments?.getInt(PACK_ID) ?: 0
    }
    private val openedByConversation by lazy {
        arguments?.getBoolean(OPENED_BY_CONVERSATION) ?: false
    }

    /**
     * Snapshot taken in `onViewCreated`; later profile updates are not seen until the view is
     * recreated.
     */
    private var isPremium = false
    private var isVerified = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _b = FragmentStickerPackBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered on `childFragmentManager` because the payment sheet is shown there, and
        // scoped to `viewLifecycleOwner` so it goes away with the view; results other than
        // "stickerPurchased" are ignored.
        childFragmentManager.setFragmentResultListener(
            PAYMENT_RESULT_KEY, viewLifecycleOwner
        ) { _, bundle ->
            if (bundle.getString("paymentResult") == "stickerPurchased") {
                // Clears the user's sticker list before refetching it, then refetches the pack
                // using the same name-or-id rule as the first load.
                myVm.clear()
                myVm.getMyStickers(true)
                if (packName.isEmpty()){
                    vm.getStickerById(packId)
                } else{
                    vm.getStickerByName(packName)
                }
            }
        }
        // `membershipTypes` may be null here, since the profile value may not be loaded yet; the
        // extension functions are called on the nullable value.
        isPremium = myProfileVm.myProfileData.value?.membershipTypes.isPremium()
        isVerified = myProfileVm.myProfileData.value?.membershipTypes.isVerified()
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.setGlide(GlideApp.with(view.context))
        vh.onViewCreated(b)
        // Sets the bottom margin of the buttons row from the navigation-bar inset, with a floor of
        // 64dp. For example, with a 48 px inset and 64dp, 80dp and 56dp coming out as 64, 80 and
        // 56 px: from a conversation, max(64, 48−80) = 64; otherwise, max(64, 48+56) = 104.
        ViewCompat.setOnApplyWindowInsetsListener(b.container){v,insets->
            val inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val lp = b.buttons.layoutParams as ConstraintLayout.LayoutParams
            val desired = if (openedByConversation) {
                max(
                    AndroidUtilities.newDp(requireContext(),64f),
                    inset.bottom - AndroidUtilities.newDp(requireContext(),80f)
                )
            } else  {
                max(
                    AndroidUtilities.newDp(requireContext(),64f),
                    inset.bottom + AndroidUtilities.newDp(requireContext(),56f)
                )
            }
            // Layout params are reassigned only when the margin changes, so repeated inset
            // dispatches don't trigger needless relayouts. The insets are returned unconsumed.
            if (lp.bottomMargin != desired) {
                lp.bottomMargin = desired
                b.buttons.layoutParams = lp
                b.buttons.requestLayout()
            }
            insets
        }
        if (packName.isEmpty()){
            vm.getStickerById(packId)
        } else{
            vm.getStickerByName(packName)
        }

        // Null emissions are skipped for both observers.
        vm.stickers.observe(viewLifecycleOwner){stickers->
            stickers?.let {
                vh.setAdapterData(it)
            }
        }
        vm.stickerByName.observe(viewLifecycleOwner){response->
            response?.let {
                vh.onDataReceived(it,openedByConversation,isPremium,isVerified)
            }
        }
        // Any error emission switches the holder to its error state; the value itself is not read.
        vm.error.observe(viewLifecycleOwner){
            vh.onError()
        }
    }

    override fun onStickerPackPressed(packName: String) {

    }

    override fun insertStickerPackToDb(pack: StickerPack, stickers: List<StickerItem>) {
        vm.insertStickersToDb(pack, stickers)
    }

    override fun shareStickerPack(packName: String) {
        // The share link is derived from the pack name under the "sticker_store/" path.
        sharePack(generateMiniAppUrl("sticker_store/$packName"))
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {

    }


    /**
     * Opens gift contacts with a flag marking the sticker store as the origin and the pack's gift
     * data as a parcelable.
     */
    override fun onGiftBtnPressed(giftData: StickerGiftData) {
        val bundle = Bundle()
        bundle.putBoolean("from_sticker_store", true)
        bundle.putParcelable("sticker_gift",giftData)
        findNavController().navigate(
            resId = R.id.action_to_fragment_gift_contacts,
            args = bundle
        )
    }

    /**
     * Users who are neither premium nor verified are sent to the premium screen, and `isAdded` is
     * not invoked in that case. Otherwise the add result is forwarded to `isAdded`.
     */
    override fun onAddPremiumSticker(item: StickerViewItem,isAdded:((Boolean)->Unit)?) {
        if (!isPremium && !isVerified){
            requireContext().openPremiumActivity(1)
        } else{
            myVm.addStickerPack(item){isAlreadyAdded->
                isAdded?.invoke(isAlreadyAdded)
            }
        }
    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {
        myVm.addStickerPack(item)
    }

    /**
     * `vh.isPaid()` tells the view model which kind of pack is being deleted.
     */
    override fun onDeleteBtnPressed(stickerId: Int) {
        myVm.deleteStickerPack(stickerId,vh.isPaid())
    }

    /**
     * The Lottie animation is passed only for "tgs" packs. The price falls back to totalPrice plus
     * currency, e.g. "5 USD", when no formatted price exists. The payment is tagged with the pack
     * id and `PAYMENT_RESULT_KEY`, so the listener registered in `onViewCreated` receives the
     * outcome.
     */
    override fun onBuyBtnPressed(stickerData: StickerGiftData,item: StickerViewItem,isAdded:((Boolean)->Unit)?) {
        val stickerId = stickerData.id
        val stickerUrl = if (stickerData.type == "tgs") stickerData.tgs else null

        val name = stickerData.title
        val value = stickerData.name
        val price = stickerData.formattedPrice ?: (stickerData.totalPrice.toString() + " " + stickerData.currency)
        val donateUrl = stickerData.img


        PaymentBottomSheet.create(
            badge = null,
            lottie = stickerUrl,
            title = name,
            desc = value,
            price = price,
            imagePath = donateUrl,
            paymentType = PaymentViewModel.PaymentType.StickerBuy(packId = stickerId),
            resultRequestKey = PAYMENT_RESULT_KEY
        ).show(childFragmentManager, "BOTTOM")
    }

    /**
     * Sends the URL as plain text through the system chooser.
     */
    private fun sharePack(url: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        startActivity(
            Intent.createChooser(
                intent, "Share via"
            )
        )
    }

    /**
     * Public keys are the fragment's arguments and are also used by `FragmentStickerSearch`; the
     * payment key stays private to match the sheet with its listener.
     */
    companion object{
        const val PACK_NAME = "packName"
        const val PACK_ID = "packId"
        private const val PAYMENT_RESULT_KEY = "stickerPackPaymentResult"
        const val OPENED_BY_CONVERSATION = "opened_by_conversation"
    }
}
