/*
 * Loads a sticker pack from StickerRepository by name or by id and publishes it through LiveData,
 * and saves packs to the database. Both loaders post to the same two LiveData fields, so observers
 * see the result of whichever lookup finished last. Exceptions are posted to the inherited error
 * LiveData.
 */
package org.elvefen.sticker_store.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.request.models.StickerByNameResponse
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.StickerItemModel
import org.elvefen.sticker_store.repository.StickerRepository

class StickerPackViewModel(private val repository: StickerRepository) : BaseViewModel() {
    /**
     * Starts as an empty list, so observers get an empty list before any load.
     */
    private var _stickers = MutableLiveData<List<StickerViewItem>>(mutableListOf())
    val stickers: LiveData<List<StickerViewItem>> get() = _stickers

    private var _stickerByName = MutableLiveData<StickerByNameResponse>()
    val stickerByName: LiveData<StickerByNameResponse> get() = _stickerByName


    fun getStickerByName(packName: String) {
        // This scope is not tied to the ViewModel, so the load keeps running after it is cleared;
        // postValue is needed because this runs off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val data = repository.getStickerByName(packName, false)
                _stickers.postValue(data?.pack?.stickers?.map {
                    // This returns from the whole coroutine, so one null sticker means neither
                    // stickers nor stickerByName is posted.
                    if (it == null) return@launch
                    StickerItemModel(stickerItem = it)
                })
                if (data != null) {
                    _stickerByName.postValue(data)
                } else {
                    // A null response first posts null to stickers, then posts a null error.
                    error.postValue(null)
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun getStickerById(packId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var data = repository.getStickerById(packId, false)
                _stickers.postValue(data?.pack?.stickers?.map {
                    if (it == null) return@launch
                    StickerItemModel(stickerItem = it)
                })
                // A null response posts null stickers but no error.
                if (data != null) {
                    _stickerByName.postValue(data)
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun insertStickersToDb(pack: StickerPack, stickers: List<StickerItem>) {
        // viewModelScope cancels the save when the ViewModel is cleared.
        viewModelScope.launch {
            try {
                repository.insertStickersToDb(pack, stickers)
            } catch (e: Exception) {
                // Failures while saving to the database are reported
                error.postValue(e)
            }
        }
    }
}
