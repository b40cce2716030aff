/*
 * Fetches every sticker category with its stickers in one request on the IO dispatcher and
 * publishes the list through stickersWithCategory. It reports progress and failure to the screen
 * through the inherited loading and error LiveData.
 */
package org.elvefen.stickers.viewmodels

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.request.models.StickersWithCategory
import org.elvefen.stickers.repository.StickersRepository

class StickersViewModel(val repository: StickersRepository) : BaseViewModel() {
    val stickersWithCategory = MutableLiveData<ArrayList<StickersWithCategory>>()

    fun loadStickersWithCategory() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loading.postValue(true)
                val result = repository.getStickersWithCategory()

                // An unsuccessful response is turned into an exception so the catch block reports
                // it. The message is null when the response carries no error.
                if (result.success) {
                    result.data?.let {
                        stickersWithCategory.postValue(it)
                        loading.postValue(false)
                    }
                } else {
                    throw Exception(result.error?.message)
                }

            } catch (ex: Exception) {
                error.postValue(ex)
                loading.postValue(false)
            }

        }
    }
}
