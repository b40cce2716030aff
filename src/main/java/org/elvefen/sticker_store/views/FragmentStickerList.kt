/*
 * Hosts the sticker store screen: a view pager of five sticker tabs, a banner area and a search
 * entry. The fragment builds the pager adapter on its child fragment manager and passes it, with
 * the optional deeplink argument, to FragmentStickerListVh. It then feeds banners from
 * StickerListViewModel to the view holder. Of its callbacks, only search and sheet dragging do
 * anything.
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
import org.elvefen.sticker_store.adapter.StickersViewPagerAdapter
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.views.interfaces.StickerBannerCallback
import org.elvefen.sticker_store.views.vh.FragmentStickerListVh
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentStickersBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentStickerList : Fragment(),
    KoinComponent,
    StickerBannerCallback,
    BottomSheetDragControl {

    private var _b: FragmentStickersBinding? = null
    private val b get() = checkNotNull(_b)
    /**
     * Read once, on first access; it is null when there are no arguments or the key is absent.
     */
    private val deeplinkType by lazy {
        arguments?.getString(STICKER_STORE_DEEPLINK)
    }

    private val vm: StickerListViewModel = get()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _b = FragmentStickersBinding.inflate(inflater, container, false)
        return b.root
    }

    /**
     * Initialised when the fragment is constructed, although it is declared after onCreateView.
     */
    private var vh = FragmentStickerListVh(
        callback = this
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // New tab fragments are created on every view creation. List order fixes the tab
        // positions: my, for you, free, paid, premium. Using childFragmentManager makes this
        // fragment their parentFragment.
        vh.setFragmentViewPagerAdapter(
            StickersViewPagerAdapter(
                arrayListOf(
                    FragmentMyStickers(),
                    FragmentForYouStickers(),
                    FragmentFreeStickers(),
                    FragmentPaidStickers(),
                    FragmentPremiumStickers()
                ),
                childFragmentManager
            )
        )

        vh.setGlide(GlideApp.with(view.context))
        vh.onViewCreated(
            b = b,
            deeplinkType = deeplinkType
        )

        // Banners are fetched only while none are loaded; a value already stored is reused.
        if (vm.banners.value == null) {
            vm.fetchBanners()
        }

        // A null banner response passes null on to the view holder.
        vm.banners.observe(viewLifecycleOwner) { banners ->
            vh.setBanners(banners?.banners)
        }
    }

    override fun onSearchPressed() {
        findNavController().navigate(R.id.action_to_fragment_sticker_search)
    }

    override fun onStickerPressed() {
        //do nothing
    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {
        //do nothing
    }

    override fun onDeleteBtnPressed(stickerId: Int) {
        //do nothing
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {
        //do nothing
    }

    override fun onStickerPackPressed(packName: String) {
        //do nothing
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model is cleared on every view destruction, not only when the fragment is
        // removed.
        vm.clear()
        _b = null
    }

    override fun setSheetDraggable(enabled: Boolean) {
        val parentControl = parentFragment as? BottomSheetDragControl
        // Ignores enabled and uses whether the app bar is expanded, so the sheet can be dragged
        // only while the app bar is expanded.
        parentControl?.setSheetDraggable(vh.isAppBarExpanded())
    }

    companion object {
        const val STICKER_STORE = "from_sticker_store"
        const val STICKER_STORE_DEEPLINK = "sticker_deeplink"
        const val STICKER_STORE_GIFT_DATA = "sticker_gift"
    }
}
