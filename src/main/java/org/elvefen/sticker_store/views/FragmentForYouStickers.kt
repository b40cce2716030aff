/*
 * Shows the "for you" sticker list and turns taps into navigation. "See all" opens the
 * all-stickers screen with the chosen packType, and a pack row opens the pack screen by its name.
 * Data is fetched only when the list view model holds an empty list, and each emission replaces
 * the adapter contents.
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
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.views.interfaces.ForYouStickersCallback
import org.elvefen.sticker_store.views.vh.FragmentForYouStickersVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentForYouStickersBinding
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentForYouStickers : Fragment(), KoinComponent,
    ForYouStickersCallback {
    private var _b: FragmentForYouStickersBinding? = null
    /**
     * Only usable between onCreateView and onDestroyView; any access after the view is destroyed
     * throws.
     */
    private val b get() = _b!!
    /**
     * Resolved through Koin when the fragment object is constructed, so it exists before any view
     * does.
     */
    private var vm: StickerListViewModel = get()
    private var vh: FragmentForYouStickersVh = FragmentForYouStickersVh(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _b = FragmentForYouStickersBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vh.setGlide(GlideApp.with(view.context))
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.onViewCreated(b)
        // A null list triggers no fetch, and an existing non-empty list is shown without
        // reloading.
        if (vm.stickers.value?.isEmpty() == true) {
            vm.fetchForYouStickers()
        }
        vm.stickers.observe(viewLifecycleOwner) {
            // Each emission replaces the whole adapter contents, with no cursor-based appending.
            vh.setAdapterData(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the destroyed view hierarchy is not held while the fragment stays alive.
        _b = null
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {

    }

    override fun onSeeAllBtnPressed(packType: Int) {
        // Uses the "packType" key that the all-stickers screen reads with getInt.
        val bundle = bundleOf("packType" to packType)
        findNavController().navigate(R.id.action_to_fragment_all_stickers, bundle)
    }

    override fun onStickerPackPressed(packName: String) {
        val bundle = bundleOf("packName" to packName)
        findNavController().navigate(R.id.action_to_fragment_sticker_pack, bundle)
    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {

    }

    override fun onDeleteBtnPressed(stickerId: Int) {
    }

}
