/*
 * Sticker pack search screen. When the view is created it loads stored search history into
 * `FragmentStickerSearchVh` and observes `StickerListViewModel.stickers` to show results. Typed
 * searches and taps on history entries send the same request, differing only in the text. Picking
 * a result records it in history and opens `FragmentStickerPack` by pack name.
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
import org.elvefen.request.models.StickerSearchHistory
import org.elvefen.request.models.StickerSearchHistoryData
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.views.interfaces.StickerSearchViewCallback
import org.elvefen.sticker_store.views.vh.FragmentStickerSearchVh
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentStickerSearchBinding
import org.thoughtcrime.securesms.mms.GlideApp

class FragmentStickerSearch: Fragment(), KoinComponent,StickerSearchViewCallback {
    private var _b: FragmentStickerSearchBinding? = null
    private val b get() = _b!!
    /**
     * Created once per fragment; `onViewCreated` gives it each new binding, Glide and TGS loader.
     */
    private val vh = FragmentStickerSearchVh(this)
    private var vm: StickerListViewModel = get()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _b = FragmentStickerSearchBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vh.setGlide(GlideApp.with(view.context))
        vh.setTgsLoader(TGSLoader.with(view.context))
        vh.onViewCreated(b)
        // History is fetched once per view creation, and each record is wrapped as a
        // `StickerSearchHistory` item for the holder's list.
        vm.getSearchHistoryData {
            val list = it.map { data->
                StickerSearchHistory(historyData = data)
            }
            vh.setHistoryData(list)
        }
        vm.stickers.observe(viewLifecycleOwner){stickers->
            vh.setAdapterData(stickers!!)
        }
    }

    override fun onPaginationCallback(totalItem: Int, lastVisibleItem: Int) {
    }

    override fun onStickerPackPressed(packName: String) {

    }

    override fun onAddStickerPackPressed(item: StickerViewItem) {

    }

    override fun onDeleteBtnPressed(stickerId: Int) {

    }

    override fun onSearchItemPressed(data: StickerSearchHistoryData) {
        // Stored in history before navigating. Only `PACK_NAME` is passed, so the pack screen
        // takes its name-based lookup path.
        vm.insertStickerToHistory(data)
        val bundle = Bundle().apply {
            putString(FragmentStickerPack.PACK_NAME,data.name)
        }
        findNavController().navigate(R.id.action_to_fragment_sticker_pack,bundle)
    }

    /**
     * The view removes the row at adapter `position` first; the view model then deletes the
     * history entry identified by `i`.
     */
    override fun onDismissBtnPressed(item: StickerViewItem,i:Int,position: Int) {
        vh.historyItemRemoved(item,position)
        vm.deleteStickerFromHistory(i)
    }

    /**
     * The query text is the second constructor argument and 10 the last; the other two are left
     * null.
     */
    override fun search(input: String) {
        vm.fetchStickersByType(
            RequestStickerTypeBody(
            null,
            input,
            null,
            10
        ))
    }

    override fun onHistoryItemPressed(title: String) {
        // Puts the tapped term into the search field so the field matches the results, then sends
        // the same request as `search`.
        vh.setSearchText(title)
        vm.fetchStickersByType(
            RequestStickerTypeBody(
                null,
                title,
                null,
                10
            ))
    }

    /**
     * Drops the binding so `b` cannot reach a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }
}
