/*
 * Keeps the user's sticker list, loaded page by page with a server cursor, and emits (sticker id,
 * status) events as packs are loaded, added or removed. Repository calls run on Dispatchers.IO.
 * The sticker list is assigned on the main thread or posted, and failures go to the inherited
 * error LiveData. Call clear() before getMyStickers() to reload from the start, because each page
 * is appended to what is already held.
 */
package org.elvefen.sticker_store.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.base.BaseViewModel
import org.elvefen.request.models.StickerPackType
import org.elvefen.sticker_store.StickerMapper
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.MyStickers
import org.elvefen.sticker_store.repository.StickerRepository

class MyStickersViewModel(private val repository: StickerRepository) : BaseViewModel() {
    /**
     * Next-page token from the last successful fetch; null, empty or "0" all request the first
     * page.
     */
    var cursor: String? = null
    private val _stickers = MutableLiveData<List<StickerViewItem>>(arrayListOf())
    val stickers: LiveData<List<StickerViewItem>>
        get() = _stickers

    /**
     * Status is 1 when a pack is loaded or added, 0 when it is deleted and 3 when a paid pack is
     * deleted.
     */
    private val _myStickerIds = MutableLiveData<Pair<Int, Int>>()
    val myStickerIds: LiveData<Pair<Int, Int>> get() = _myStickerIds
    private val mapper = StickerMapper()

    fun clear() {
        this.cursor = null
        _stickers.value = emptyList()
    }

    fun getMyStickers(
        init: Boolean = false
    ) {
        // Runs on the main dispatcher, so _stickers.value can be assigned directly after the IO
        // work returns.
        viewModelScope.launch {
            val list: List<MyStickers>?
            try {
                val result = withContext(Dispatchers.IO) {
                    // An empty or "0" cursor requests the first page
                    val filteredCursor = if (cursor.isNullOrEmpty() || cursor == "0") {
                        null
                    } else {
                        cursor
                    }
                    repository.fetchMyStickers(filteredCursor)
                }
                // With init set, each named pack is fetched through getStickerByName(name, true)
                // one after another, before the page is mapped.
                if (init) {
                    withContext(Dispatchers.IO) {
                        if (!result?.packs.isNullOrEmpty()) {
                            result?.packs?.forEach {
                                if (it.name != null) {
                                    repository.getStickerByName(it.name, true)
                                }
                            }
                        }
                    }
                }
                list = result?.packs?.let { mapper.myStickersMapper(it) }
                if (list != null) {
                    // The cursor only advances when packs came back, so a null result leaves it
                    // unchanged and the next call retries the same page.
                    cursor = result?.cursor
                    // Appends, for example 10 held plus a 5-item page gives 15.
                    _stickers.value = (_stickers.value ?: listOf()) + list
                    for (it in list) {
                        _myStickerIds.value = Pair(it.sticker.id, 1)
                    }
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun addPaidSticker(
        item: StickerViewItem
    ) {
        // Without a sticker nothing is added and no fetch starts.
        val stickers = item.sticker ?: return
        val stickerHash = MyStickers(stickers)
        // postValue lets this be called off the main thread; the new list is built from the value
        // current at call time.
        _stickers.postValue((_stickers.value ?: listOf()) + stickerHash)
        _myStickerIds.postValue(Pair(stickerHash.sticker.id, 1))
        CoroutineScope(Dispatchers.IO).launch {
            val stickerName = item.sticker?.name ?: return@launch
            repository.getStickerByName(stickerName, true)
        }
    }

    fun addStickerPack(
        item: StickerViewItem,
        saveLocal: Boolean = true,
        onResult: ((isAdded: Boolean) -> Unit) ?= null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val stickers = item.sticker ?: return@launch
                val stickerHash = MyStickers(stickers)
                // Hops to Main for a synchronous assignment, while the id event below is posted.
                withContext(Dispatchers.Main) { _stickers.value = (_stickers.value ?: listOf()) + stickerHash }
                _myStickerIds.postValue(Pair(stickerHash.sticker.id, 1))
                // The list and id event change before the repository add, so if it throws they
                // stay updated while onResult receives false.
                repository.addStickerPack(stickerHash.sticker.id)
                if (saveLocal) {
                    item.sticker?.name?.let { stickerName ->
                        repository.getStickerByName(stickerName, true)
                    }
                }
                // onResult is invoked on an IO thread, not on Main.
                onResult?.invoke(true)
            } catch (e: Exception) {
                error.postValue(e)
                onResult?.invoke(false)
            }
        }
    }

    /**
     * The pack leaves the local list only after the repository delete returns without throwing;
     * isPaid picks status 3 over 0.
     */
    fun deleteStickerPack(id: Int, isPaid: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.deleteStickerPack(id)
                withContext(Dispatchers.Main) {
                    (_stickers.value ?: listOf()).filter {
                        it.sticker?.id != id
                    }.apply {
                        _stickers.value = this
                        _myStickerIds.postValue(Pair(id, if (isPaid) 3 else 0))
                    }
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * True only when a held sticker has this id and a Paid pack type; an empty or null list gives
     * false.
     */
    fun getStickerType(stickerId: Int): Boolean {
        _stickers.value?.let { stickers ->
            if (stickers.isNotEmpty()) {
                stickers.forEach {
                    if (it.sticker?.id == stickerId && it.sticker?.packType == StickerPackType.Paid.value) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
