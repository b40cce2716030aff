/*
 * Drives the sticker search screen by binding a history list and a four-column result grid into
 * one view. Text typed in the search field goes to the callback as a search only when it is
 * non-empty. The caller answers with setAdapterData or setHistoryData, and each shows its own list
 * and hides the other. setGlide and setTgsLoader must run before onViewCreated, because the result
 * adapter reads them only when it is built. onViewCreated must run before the other setters, or
 * the lateinit views throw.
 */
package org.elvefen.sticker_store.views.vh

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.billing.adapters.GiftListItemDecoration
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.views.interfaces.StickerSearchViewCallback
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentStickerSearchBinding
import org.thoughtcrime.securesms.mms.GlideRequests
import org.thoughtcrime.securesms.util.ViewUtil

class FragmentStickerSearchVh(private val callback: StickerSearchViewCallback) : TextWatcher,
    View.OnClickListener {


    /**
     * Built at construction with only the callback, so history rows get no Glide or TGS loader,
     * and historyItemRemoved can reach it before any view exists.
     */
    private val historyAdapter = StickerAdapter(
        StickerAdapter.StickerAdapterParams(callback)
    )


    private var glide: GlideRequests? = null
    private var tgsLoader: TGSRequestManager? = null

    private lateinit var search: EditText

    private var adapter: StickerAdapter? = null

    private lateinit var historyRv: RecyclerView

    private lateinit var searchRv: RecyclerView

    fun setGlide(glide: GlideRequests) {
        this.glide = glide
    }

    fun setTgsLoader(tgs: TGSRequestManager) {
        this.tgsLoader = tgs
    }

    fun onViewCreated(b: FragmentStickerSearchBinding) {
        b.searchHistoryRecycler.layoutManager = LinearLayoutManager(b.root.context)
        b.searchHistoryRecycler.adapter = historyAdapter
        this.search = b.searchViewEditText

        b.stickersRecycler.layoutManager = GridLayoutManager(b.root.context, 4)

        // Takes glide and tgsLoader as they are at this moment, so a later setGlide or
        // setTgsLoader call never reaches this adapter.
        this.adapter = StickerAdapter(
            StickerAdapter.StickerAdapterParams(
                callback = callback,
                glide = glide,
                tgsLoader = tgsLoader
            )
        )

        b.stickersRecycler.adapter = adapter

        b.searchViewEditText.addTextChangedListener(this)

        this.historyRv = b.searchHistoryRecycler
        this.searchRv = b.stickersRecycler

        searchRv.addItemDecoration(GiftListItemDecoration(b.root.context))
        b.searchViewEditText.requestFocus()
        ViewUtil.focusAndShowKeyboard(b.searchViewEditText)

        b.icBack.setOnClickListener(this)
    }

    /**
     * The text listener is already registered here, so a non-empty input also fires
     * callback.search through afterTextChanged.
     */
    fun setSearchText(input: String) {
        search.setText(input)
    }

    fun setAdapterData(data: List<StickerViewItem>) {
        searchRv.isVisible = true
        historyRv.isVisible = false
        adapter?.submitData(data)
    }

    fun setHistoryData(data: List<StickerViewItem>) {
        searchRv.isVisible = false
        historyRv.isVisible = true
        historyAdapter.submitData(data)
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    /**
     * Empty text starts no search, so the list last submitted stays on screen after the field is
     * cleared.
     */
    override fun afterTextChanged(text: Editable?) {
        if (text.toString().isNotEmpty()) {
            callback.search(text.toString())
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ic_back -> {
                // Clearing fires afterTextChanged with empty text, which is skipped, so the back
                // icon only empties the query and makes no request.
                search.setText(null)
            }
        }
    }

    fun historyItemRemoved(item: StickerViewItem, position: Int) {
        historyAdapter.removeItem(item, position)
    }

}
