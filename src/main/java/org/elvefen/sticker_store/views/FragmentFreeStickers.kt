/*
 * Shows the free sticker packs in a paged list and lets the user add or delete them.
 * StickerListViewModel supplies the pages, and FragmentFreeStickersVh draws them. The holder
 * reports presses and scroll position back through the BaseStickerInterface callbacks. Add and
 * delete go to MyStickersViewModel. Its myStickerIds updates are matched against the loaded list,
 * so only the affected row is refreshed.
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
import org.elvefen.request.models.RequestStickerTypeBody
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.views.vh.FragmentFreeStickersVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentFreeStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideApp

private const val FREE_STICKERS = "free"

class FragmentFreeStickers: Fragment(), KoinComponent, BaseStickerInterface,
    BottomSheetDragControl {

    private var _b: FragmentFreeStickersBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, because _b is null outside that
     * window.
     */
    private val b get() = _b!!

    private val vm: StickerListViewModel = get()
    private val myVm: MyStickersViewModel = get()
    /**
     * The fragment is passed twice, once per callback interface the holder needs, so that presses
     * and scrolling come back to the overrides below.
     */
    private val vh = FragmentFreeStickersVh(this, this)
    private var isLoading = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _b = FragmentFreeStickersBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vh.setGlide(GlideApp.with(view.context))
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.onViewCreated(b)

        // The first fetch happens only when the list is known and empty. A null value skips it,
        // and a non-empty value is kept across view recreation.
        if (vm.stickers.value?.isEmpty() == true)
            vm.fetchStickersByType(RequestStickerTypeBody(FREE_STICKERS, null, null, 10))

        vm.stickers.observe(viewLifecycleOwner) {
            // A null, empty or "0" cursor replaces the adapter data, and any other cursor appends
            // to it. The check reads the cursor as it stands when the page arrives.
            if(vm.cursor.isNullOrEmpty() || vm.cursor == "0")
                vh.setAdapterData(it)
            else
                vh.appendData(it)
            isLoading = false
        }

        // Each emission is a pair of sticker id and state. Every loaded row whose sticker id
        // equals the first value is refreshed with the second.
        myVm.myStickerIds.observe(viewLifecycleOwner) {
            vm.stickers.value?.apply {
                if (isNotEmpty())
                    forEachIndexed { i, sticker ->
                        if (sticker.sticker?.id == it.first.toInt())
                            vh.notifyAdapter(i, it.second.toInt())
                    }
            }
        }
    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {
        myVm.addStickerPack(item)
    }

    override fun onDeleteBtnPressed(stickerId: Int) {
        myVm.deleteStickerPack(stickerId)
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {
        // Triggers only when the last row is visible and no request is pending. For example, with
        // 20 rows it fires at lastVisibleItem 19.
        if (!isLoading && lastVisibleItem == totalItem - 1) {
            isLoading = true
            // A null, empty or "0" cursor means no further page is requested.
            if(!vm.cursor.isNullOrEmpty() && vm.cursor != "0") {
                vm.fetchStickersByType(RequestStickerTypeBody(FREE_STICKERS))
            }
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
     * Forwarded to the grandparent fragment when it implements BottomSheetDragControl, and
     * otherwise ignored.
     */
    override fun setSheetDraggable(enabled: Boolean) {
        (parentFragment?.parentFragment as? BottomSheetDragControl)?.setSheetDraggable(enabled)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }
}
