package org.elvefen.trending.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.SubscribeParams
import org.elvefen.request.models.TrendingParams

/**
 * Trending users for four periods. Each load asks for the next page of its period and posts only
 * that page, which the list appends; an empty page ends that period's paging.
 */
class TrendingViewModel(private val repository: ProfileRepository) : BaseViewModel() {

    companion object {
        private const val PAGE_SIZE = 20
        private const val TODAY = "today"
        private const val WEEK = "week"
        private const val MONTH = "month"
        private const val ALL = "all"
    }

    val trendToday = MutableLiveData<ArrayList<ProfileData>>()
    val trendWeek = MutableLiveData<ArrayList<ProfileData>>()
    val trendMonth = MutableLiveData<ArrayList<ProfileData>>()
    val trendAll = MutableLiveData<ArrayList<ProfileData>>()

    /** Next page per period, from 1; null once a period returned an empty page. */
    private val nextPages = mutableMapOf<String, Int?>(TODAY to 1, WEEK to 1, MONTH to 1, ALL to 1)

    fun loadToday() = load(TODAY, trendToday)

    fun loadWeek() = load(WEEK, trendWeek)

    fun loadMonth() = load(MONTH, trendMonth)

    fun loadAll() = load(ALL, trendAll)

    private fun load(interval: String, target: MutableLiveData<ArrayList<ProfileData>>) {
        val page = nextPages[interval] ?: return
        loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.getTrendingUsers(TrendingParams(interval, page, PAGE_SIZE))
                if (!response.success) throw Exception(response.error?.message)
                val users = ArrayList(response.data.orEmpty())
                nextPages[interval] = if (users.isEmpty()) null else page + 1
                target.postValue(users)
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    fun subscribe(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.subscribe(SubscribeParams(userId))
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun unSubscribe(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.unSubscribe(SubscribeParams(userId))
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }
}
