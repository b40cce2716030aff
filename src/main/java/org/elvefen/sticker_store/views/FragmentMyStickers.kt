/*
 * Shows the user's own sticker packs as a paged list and lets them delete packs.
 * MyStickersViewModel supplies the pages and handles deletion. FragmentMyStickersVh draws the list
 * and sends presses and scroll position back through the BaseStickerInterface callbacks. Premium
 * and verified flags are read once from the current profile value when the view is created, then
 * handed to the holder.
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
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.views.vh.FragmentMyStickersVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentMyStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentMyStickers : Fragment(), KoinComponent,
    BaseStickerInterface, BottomSheetDragControl {

    private var _b: FragmentMyStickersBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and throws outside that window.
     */
    private val b get() = _b!!

    private val vm: MyStickersViewModel = get()
    private val vh = FragmentMyStickersVh(this, this)
    private var isLoading = false

    private val myProfileVm: MyProfileViewModel = get()
    private var isPremium = false
    private var isVerified = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _b = FragmentMyStickersBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the profile's current value without observing it. A later profile change does not
        // update these flags until the view is recreated.
        isPremium = myProfileVm.myProfileData.value?.membershipTypes.isPremium()
        isVerified = myProfileVm.myProfileData.value?.membershipTypes.isVerified()

        vh.setGlide(GlideApp.with(view.context))
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.onViewCreated(b, isPremium, isVerified)

        // Loads the first page only when the list value exists and is empty, so a null value
        // triggers no load.
        if (vm.stickers.value?.isEmpty() == true)
            vm.getMyStickers()

        vm.stickers.observe(viewLifecycleOwner) {
            // Unlike the free list, only a null or "0" cursor replaces the data. An empty string
            // appends.
            if(vm.cursor == null || vm.cursor == "0")
                vh.setData(it)
            else
                vh.appendData(it)
            isLoading = false
        }

        // Drop the pack from the list when its state becomes 0 or 3
        vm.myStickerIds.observe(viewLifecycleOwner) {
            if (it.second.toInt() == 0 || it.second.toInt() == 3)
                vh.removeStickerById(it.first.toInt())
        }
    }

    /**
     * Adding is not offered from this list, so the press is ignored.
     */
    override fun onAddStickerPackPressed(item: StickerViewItem) {}

    override fun onDeleteBtnPressed(stickerId: Int) {
        // The pack's type is looked up from the view model and sent along with its id.
        vm.deleteStickerPack(stickerId, vm.getStickerType(stickerId))
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {
        // Requests the next page once the last row is visible, for example row 9 of 10. isLoading
        // stays true until the stickers observer clears it.
        if (!isLoading && lastVisibleItem == totalItem - 1) {
            isLoading = true
            vm.getMyStickers()
        }
    }

    override fun onStickerPackPressed(packName: String) {
        val bundle = Bundle().apply {
            putString("packName", packName)
        }
        findNavController().navigate(
            R.id.action_to_fragment_sticker_pack,
            bundle
        )
    }

    /**
     * Passes the request up two fragment levels, and does nothing if that ancestor is not a
     * BottomSheetDragControl.
     */
    override fun setSheetDraggable(enabled: Boolean) {
        (parentFragment?.parentFragment as? BottomSheetDragControl)?.setSheetDraggable(enabled)
    }
}
