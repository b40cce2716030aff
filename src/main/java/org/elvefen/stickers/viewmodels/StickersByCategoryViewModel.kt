/*
 * Loads one category's stickers a page at a time on the IO dispatcher and posts each fetched page
 * to stickers. It toggles the inherited loading flag around the request and sends failures to the
 * inherited error LiveData.
 */
package org.elvefen.stickers.viewmodels

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.request.models.Sticker
import org.elvefen.stickers.repository.StickersRepository

class StickersByCategoryViewModel(val repository: StickersRepository) : BaseViewModel() {

    val stickers = MutableLiveData<ArrayList<Sticker>>()

    val limit = 20
    /**
     * Zero-based index of the next page to request. It advances only after a successful response
     * with non-null data, so a failed call retries the same page.
     */
    var page = 0

    fun getStickersByCategory(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loading.postValue(true)
                val result = repository.getStickersByCategory(id, page, limit)

                if (result.success) {
                    result.data?.let {
                        stickers.postValue(it)
                        page += 1
                    }
                } else {
                    throw Exception(result.error?.message)
                }
                loading.postValue(false)

            } catch (ex: Exception) {
                loading.postValue(false)
                error.postValue(ex)
            }

        }
    }
}
