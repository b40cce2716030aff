/*
 * Shows a paged list of premium sticker packs and handles adding, deleting and opening packs from
 * it. The fragment reads the user's membership from MyProfileViewModel, hands the binding to
 * FragmentPremiumStickersVh, and passes the view holder's callbacks on to StickerListViewModel and
 * MyStickersViewModel. Pages arrive through vm.stickers, and the view model's cursor decides
 * whether a page replaces the list or extends it. isLoading blocks a second page request until the
 * observer has handled the previous page. Users with neither premium nor verified membership are
 * sent to BuyPremiumActivity, whose result opens the transactions settings or refreshes the
 * profile.
 */
package org.elvefen.sticker_store.views

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.RequestStickerTypeBody
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.views.interfaces.PremiumStickersCallback
import org.elvefen.sticker_store.views.vh.FragmentPremiumStickersVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.FragmentPremiumStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentPremiumStickers : Fragment(), KoinComponent, PremiumStickersCallback,
    BottomSheetDragControl {

    private var _b: FragmentPremiumStickersBinding? = null
    /**
     * Throws IllegalStateException if read before onCreateView or after onDestroyView, because _b
     * is null then.
     */
    private val b get() = checkNotNull(_b)

    /**
     * Built once per fragment instance, so it outlives view recreation; Glide, the TGS loader and
     * the binding are handed to it again in each onViewCreated.
     */
    private val vh = FragmentPremiumStickersVh(
        stickerBannerCallback = this,
        premiumStickersCallback = this
    )
    private val vm: StickerListViewModel = get()
    private val myProfileVm: MyProfileViewModel = get()
    private val myVm: MyStickersViewModel = get()

    /**
     * Set to true when a next-page request is made, and reset when vm.stickers emits.
     */
    private var isLoading = false
    /**
     * Both membership flags are assigned only in onViewCreated, so a profile refresh after a
     * purchase is seen here only once the view is created again.
     */
    private var isPremium = false
    private var isVerified = false

    /**
     * Registered during field initialisation, because the launcher must exist before the fragment
     * is started.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val isPremium = result.data?.getBooleanExtra("premium", false) ?: false
            val openTransactions = result.data?.getBooleanExtra("openTransactions", false) ?: false
            // When the result carries both extras, openTransactions wins and the premium flag is
            // ignored; missing result data reads as false for both.
            if (openTransactions) {
                // The result can arrive after the fragment is detached, so it returns early rather
                // than use a missing context.
                if (!isAdded) return@registerForActivityResult
                val context = context ?: return@registerForActivityResult
                try {
                    val intent = AppSettingsActivity.transactions(context)
                    ContextCompat.startActivity(context, intent, null)
                } catch (e: Exception) {

                }
            } else {
                if (isPremium) {
                    myProfileVm.refresh()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _b = FragmentPremiumStickersBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The extensions are called on a membership list that is null when no profile is loaded
        // yet.
        isPremium = myProfileVm.myProfileData.value?.membershipTypes.isPremium()
        isVerified = myProfileVm.myProfileData.value?.membershipTypes.isVerified()
        vh.setGlide(GlideApp.with(view.context))
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.onViewCreated(
            binding = b,
            isPremiumUser = isPremium || isVerified
        )

        // Fetches the first page only when a loaded list is empty. A null value does not trigger a
        // fetch, and a non-empty list is reused.
        if (vm.stickers.value?.isEmpty() == true) {
            vm.fetchStickersByType(
                params = RequestStickerTypeBody(
                    packType = PREMIUM_STICKERS,
                    limit = 10
                )
            )
        }

        vm.stickers.observe(viewLifecycleOwner) {
            // A null or "0" cursor marks the first page, so the list is replaced. Any other cursor
            // appends the page.
            if (vm.cursor == null || vm.cursor == "0") {
                vh.setData(it)
            } else {
                vh.appendData(it)
            }
            isLoading = false
        }

        // Every position whose sticker id equals the pair's first value is notified with the
        // pair's second value.
        myVm.myStickerIds.observe(viewLifecycleOwner) { my ->
            vm.stickers.value?.let {
                if (it.isNotEmpty()) {
                    it.forEachIndexed { index, stickerViewItem ->
                        if (stickerViewItem.sticker?.id == my.first.toInt()) {
                            vh.notifyAdapter(index, my.second.toInt())
                        }
                    }
                }
            }
        }
    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {
    }

    override fun onAddPremiumSticker(item: StickerViewItem, isAdded: ((Boolean) -> Unit)?) {
        if (!(isPremium || isVerified)) {
            activityResultLauncher.launch(
                Intent(requireContext(), BuyPremiumActivity::class.java)
            )
        } else {
            // A null sticker id does nothing, and isAdded is then never called.
            item.sticker?.id?.let {
                myVm.addStickerPack(item) { isOk ->
                    isAdded?.invoke(isOk)
                }
            }
        }
    }

    override fun onDeleteBtnPressed(stickerId: Int) {
        myVm.deleteStickerPack(stickerId)
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {
        // Fires only when the last item is visible. For example, with totalItem 10, a
        // lastVisibleItem of 9 requests the next page.
        if (!isLoading && lastVisibleItem == totalItem - 1) {
            isLoading = true
            // No request is sent when the cursor is empty or "0".
            if (vm.cursor.isNullOrEmpty() || vm.cursor == "0") {
                //do nothing
            } else {
                vm.fetchStickersByType(
                    params = RequestStickerTypeBody(
                        packType = PREMIUM_STICKERS,
                        limit = 10
                    )
                )
            }
        }
    }

    override fun onStickerPackPressed(packName: String) {
        findNavController().navigate(
            R.id.action_to_fragment_sticker_pack,
            Bundle().apply {
                putString("packName", packName)
            }
        )
    }

    /**
     * Skips the direct parent and forwards enabled to the grandparent if that implements
     * BottomSheetDragControl; otherwise it does nothing.
     */
    override fun setSheetDraggable(enabled: Boolean) {
        val parentControl = parentFragment?.parentFragment as? BottomSheetDragControl
        parentControl?.setSheetDraggable(enabled)
    }
}

private const val PREMIUM_STICKERS = "premium"
