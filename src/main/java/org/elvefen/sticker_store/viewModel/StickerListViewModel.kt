/*
 * Loads sticker banners, sticker packs and search history for the sticker store and exposes the
 * results as LiveData. Network loads call the repository on the IO dispatcher, turn packs into
 * StickerViewItem lists with StickerMapper, and either replace or append to the one shared
 * stickers list. Any caught failure is posted to the inherited error LiveData. The cursor field is
 * shared by all paging loads: each load reads it as its start position and overwrites it with the
 * next one, so loads of different kinds share one paging position. Search history reads and writes
 * go straight to the stickerSearchDao of SocialDatabase.
 */
package org.elvefen.sticker_store.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.base.BaseViewModel
import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.request.models.BannerResponse
import org.elvefen.request.models.RequestStickerTypeBody
import org.elvefen.request.models.StickerCollectionType
import org.elvefen.request.models.StickerPackType
import org.elvefen.request.models.StickerResponse
import org.elvefen.request.models.StickerSearchHistory
import org.elvefen.request.models.StickerSearchHistoryData
import org.elvefen.sticker_store.StickerMapper
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.ForYouStickersModel
import org.elvefen.sticker_store.repository.StickerRepository
import org.thoughtcrime.securesms.R

class StickerListViewModel(
    private val repository: StickerRepository,
    private val application: Application,
    private val socialDatabase: SocialDatabase
) : BaseViewModel()
{
    private var _banners = MutableLiveData<BannerResponse?>(null)
    private var _stickers = MutableLiveData<List<StickerViewItem>>(mutableListOf())
    /**
     * Starts null. It is set from the response cursor in the collection and For You loads, and
     * from the last pack id in fetchStickersByType.
     */
    var cursor: String? = null

    private val mapper = StickerMapper()

    val banners: LiveData<BannerResponse?>
        get() = _banners

    val stickers: LiveData<List<StickerViewItem>>
        get() = _stickers

    /**
     * Sets value directly, so it must run on the main thread. It does not reset cursor, so the
     * next paged load continues from the old position.
     */
    fun clear() {
        _stickers.value = listOf()
    }

    fun fetchBanners() {
        // Runs on a standalone IO scope rather than viewModelScope, so results are delivered with
        // postValue.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.fetchStickerBanners()
                _banners.postValue(response)
            }catch (e: Exception)
            {
                error.postValue(e)
            }
        }
    }

    /**
     * packType is compared with the ordinal of StickerCollectionType.NEW. Any other number,
     * including one outside the enum, takes the popular branch.
     */
    fun fetchCollectionByType(packType: Int) {
        viewModelScope.launch() {
            try {
                 withContext(Dispatchers.IO)
                {
                    val response =
                        if (StickerCollectionType.NEW.ordinal == packType) {
                            val body = RequestStickerTypeBody(
                                cursor = cursor,
                                limit = 10
                            )
                            repository.fetchStickersByType(body)

                        }else repository.fetchPopularStickers(10, cursor)

                    // A null response sets cursor back to null.
                    cursor = response?.cursor
                    val mapped = response?.packs?.let { mapper.paidStickerMapper(it) }

                    mapped?.let {
                        // Appends the mapped page after the items already in the list instead of
                        // replacing them, so repeated calls grow the list page by page.
                        _stickers.postValue((_stickers.value ?: emptyList()) + mapped)



                    }
                }
            }catch (e: Exception) {
                error.postValue(e)

            }
        }

    }

    /**
     * Builds up to two sections, new then popular, adding each one only when its mapped list is
     * non-empty. The result replaces the whole list, so ForYouStickersModel must itself be a
     * StickerViewItem.
     */
    fun fetchForYouStickers() {
        viewModelScope.launch {
            try {
                 val stickers = withContext(Dispatchers.IO)
                 {
                    val forYouStickersModel: MutableList<ForYouStickersModel> = mutableListOf()
                    var response: StickerResponse? = null

                    val body = RequestStickerTypeBody(
                        cursor = cursor,
                        limit = 10
                    )

                    // new
                    response = repository.fetchStickersByType(body)
                    // Overwrites the shared cursor; the popular request below is sent with the
                    // cursor this load started with, not the one this response returned.
                    cursor = response?.cursor
                    val mapped = response?.packs?.let { mapper.forYouStickerMapper(it) }
                    if (mapped != null && mapped.isNotEmpty())
                    {
                        forYouStickersModel.add(
                            ForYouStickersModel(
                                title = application.getString(R.string.new_category),
                                newStickers = mapped
                            )
                        )
                    }

                    // popular
                    response = repository.fetchPopularStickers(10, body.cursor)
                    // After both requests, cursor holds the popular response's cursor.
                    cursor = response?.cursor
                    val popular = response?.packs?.let { mapper.forYouStickerMapper(it) }
                    if (popular != null && popular.isNotEmpty()) {
                        forYouStickersModel.add(
                            ForYouStickersModel(
                                title = application.getString(R.string.popular),
                                newStickers = popular
                            )
                        )
                    }

                    forYouStickersModel
                }
                // If both sections are empty, the previous list stays in place rather than being
                // cleared.
                if (stickers.isNotEmpty())
                   _stickers.postValue(stickers)
            }catch (e: Exception)
            {
                error.postValue(e)
            }

        }
    }

    fun fetchStickersByType(params: RequestStickerTypeBody) {
        viewModelScope.launch {
            try {
                val stickers = withContext(Dispatchers.IO) {
                    // Any cursor the caller put in params is overwritten with the stored one.
                    params.cursor = cursor
                    repository.fetchStickersByType(params)
                }
                val data = stickers?.packs
                // Only typed loads advance paging. The next cursor is the id of the last pack in
                // this page, converted to a string.
                if (data != null && data.isNotEmpty() && params.packType != null) {
                    cursor = data[data.size - 1]?.id.toString()
                }

                val mapped = data
                    ?.let {
                        // A null or unrecognised packType, as used for search, falls through to
                        // the search mapper.
                        when (params.packType) {
                            "free" -> {
                                mapper.freeStickerMapper(it)
                            }

                            "paid" -> {
                                mapper.paidStickerMapper(it)
                            }

                            "premium" -> {
                                mapper.premiumStickerMapper(it)
                            }

                            else -> {
                                mapper.searchStickerMapper(it)
                            }
                        }
                    }

                mapped?.let {
                    // A search, with no packType, replaces the list with its results. A typed load
                    // appends its results as another page.
                    if (params.packType == null) {
                        _stickers.postValue(mapped)
                    } else {
                        _stickers.postValue((_stickers.value ?: emptyList()) + mapped)
                    }

                }
            }catch (e: Exception)
            {
                error.postValue(e)
            }
        }
    }

   /**
    * Reads every history row on IO, then calls the callback on the main thread, so the callback
    * may touch views.
    */
   fun getSearchHistoryData(callback: (List<StickerSearchHistoryData>) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val dao = socialDatabase.stickerSearchDao()
            val data = dao.getAllStickers()
            data.map {
                StickerSearchHistory(historyData = it)
            }
            withContext(Dispatchers.Main) {
                callback(data)
            }
        }
    }

    /**
     * Runs on its own IO scope; a DAO failure is posted to error instead of being thrown to the
     * caller.
     */
    fun insertStickerToHistory(sticker: StickerSearchHistoryData) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = socialDatabase.stickerSearchDao()
                dao.insertWithLimit(sticker)
            }
            catch (e: Exception)
            {
                error.postValue(e)
            }

        }
    }

    fun deleteStickerFromHistory(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = socialDatabase.stickerSearchDao()
                dao.deleteSticker(id)
            }catch (e: Exception)
            {
                error.postValue(e)
            }
        }
    }

    /**
     * Returns true as soon as an item whose sticker id matches has the Paid pack type. A matching
     * item that is not paid lets the scan continue. An empty list, or no match at all, gives
     * false. Only values already delivered to the LiveData are checked, so a page still waiting in
     * postValue is not seen.
     */
    fun getStickerType(stickerId: Int): Boolean {
       if(_stickers.value.isNullOrEmpty())
           return false
        else
        {
            _stickers.value?.map {
                if (it.sticker?.id == stickerId)
                {
                    if (it.sticker?.packType == StickerPackType.Paid.value)
                        return true
                }
            }
        }

        return false
    }

}

/**
 * File-private pack type names with the same strings that fetchStickersByType matches in its when.
 */
private const val FREE = "free"
private const val Premium = "premium"
private const val Paid = "paid"
