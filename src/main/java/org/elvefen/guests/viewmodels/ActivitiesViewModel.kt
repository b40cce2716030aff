/*
 * Pages activity and guest lists from ActivitiesRepository into LiveData for the UI, turning each
 * response into BaseGuestViewItem rows through GuestMapper. loadItems keeps a cursor, a page
 * counter and a more-data flag between calls. The first page replaces the list and hides the
 * shimmer, and later pages are appended. The cursor and counter carry over between calls, so
 * refreshData or resetGuests must run before loading a different type or starting again.
 * Single-item loads and activity creation also run on the IO dispatcher, and they ignore any
 * exception.
 */
package org.elvefen.guests.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.GuestMapper
import org.elvefen.guests.repository.ActivitiesRepository
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.ActivitiesPage
import org.elvefen.request.models.ActivityCreateRequest

class ActivitiesViewModel(private val activitiesRepository: ActivitiesRepository)  : BaseViewModel() {
    private val _items = MutableLiveData<List<BaseGuestViewItem>>()
    private val _purchasedItem = MutableLiveData<ActivitiesModel>()
    private val _selectedGuest = MutableLiveData<ActivitiesModel>()

    val items: LiveData<List<BaseGuestViewItem>> get() = _items
    val purchasedItem: LiveData<ActivitiesModel> get() = _purchasedItem
    val selectedGuest: LiveData<ActivitiesModel> get() = _selectedGuest

    /**
     * Guards against overlapping loadItems coroutines and is read and written from IO threads, so
     * it is marked volatile.
     */
    @Volatile
    private var _loading = false
    /**
     * Null means the next request starts from the beginning; otherwise it holds the cursor
     * returned by the last page.
     */
    private var pagination: String? = null
    /**
     * Starts at 1 and decides whether a result replaces or extends the list, and whether an empty
     * result counts as no data.
     */
    private var currentPage = 1
    private var hasMoreData = true

    private val _showShimmer = MutableLiveData<Boolean>()
    val showShimmer: LiveData<Boolean> get() = _showShimmer

    private val _emptyData = MutableLiveData<Boolean>()
    val emptyData: LiveData<Boolean> get() = _emptyData

    init {
        _showShimmer.postValue(true)
    }

    /**
     * Unlike resetGuests, this leaves the current items and shimmer as they are, so the old list
     * stays on screen until the next page 1 load replaces it.
     */
    fun refreshData() {
        // Reset loading state so a fresh load can be initiated
        _loading = false
        // Reset pagination to start from the beginning again
        currentPage = 1
        pagination = null
        hasMoreData = true
    }

    /**
     * Each type string is matched against the argument of loadItems; an unknown string falls back
     * to ALL.
     */
    enum class ActivitiesType(val type: String) {
        ALL("all"),
        GUEST("guests"),
        SCREENSHOT("screenshots"),
        DOWNLOADS("downloads"),
        SHARES("shares"),
        FAVORITES("favorites"),
        UNFOLLOWERS("unfollowers")
    }

    fun loadItems(type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Skip if a load is already running, or there is nothing more to fetch
            // beyond the first page. Returns without touching the loading state.
            if (_loading || (!hasMoreData && currentPage != 1)) return@launch

            // Set before the try so the finally block always clears it, even when the fetch or
            // mapping throws.
            _loading = true
            try {
                loading.postValue(true)
                
                // Parse the screen/filter type
                val activityType = ActivitiesType.entries.find { it.type == type } ?: ActivitiesType.ALL

                val mappedData: List<BaseGuestViewItem> = if (activityType == ActivitiesType.GUEST) {
                    // Guests use their own endpoint, cursor and mapper.
                    val response = activitiesRepository.getGuests(pagination)
                    pagination = response?.pagination?.cursor
                    // A null response or an empty cursor ends paging. For example, after page 1
                    // with no cursor, currentPage is 2 and hasMoreData is false, so further calls
                    // return early.
                    hasMoreData = !pagination.isNullOrEmpty()
                    GuestMapper().guestModelMapper(response?.guests ?: ArrayList())
                } else {
                    val pageResult: ActivitiesPage = when (activityType) {
                        // Other types pass the caller's raw string, not the enum value, to the
                        // repository.
                        ActivitiesType.ALL -> activitiesRepository.getAllActivities(cursor = pagination)
                        else -> activitiesRepository.getActivitiesByType(type, cursor = pagination)
                    }
                    pagination = pageResult.nextCursor
                    hasMoreData = pageResult.hasMore

                    when (activityType) {
                        ActivitiesType.ALL -> GuestMapper().allActivitiesMapper(pageResult.activities)
                        ActivitiesType.SCREENSHOT -> GuestMapper().screenshotModelMapper(pageResult.activities)
                        ActivitiesType.DOWNLOADS -> GuestMapper().downloadModelMapper(pageResult.activities)
                        ActivitiesType.SHARES -> GuestMapper().sharesModelMapper(pageResult.activities)
                        ActivitiesType.FAVORITES -> GuestMapper().favoritesModelMapper(pageResult.activities)
                        ActivitiesType.UNFOLLOWERS -> GuestMapper().unfollowsModelMapper(pageResult.activities)
                        // This branch cannot run because GUEST is handled above, but it keeps the
                        // when exhaustive.
                        ActivitiesType.GUEST -> throw IllegalStateException("Guest activity uses the legacy guest list")
                    }
                }

                // Only an empty first page shows the empty state; an empty later page sets it to
                // false and keeps the earlier rows.
                if (mappedData.isEmpty() && currentPage == 1) {
                    _emptyData.postValue(true)
                } else {
                    _emptyData.postValue(false)
                }

                if (currentPage == 1) {
                    _items.postValue(mappedData)
                    _showShimmer.postValue(false)
                } else {
                    // Appends the new page to the list currently held, treating no value as an
                    // empty list.
                    val current = _items.value ?: emptyList()
                    _items.postValue(current + mappedData)
                }
                // Reached only when the page was mapped and posted, so a failed load keeps the
                // page number and can be retried.
                currentPage += 1
            } catch (e: Exception) {
                // Failures are reported through the base view model's error LiveData.
                error.postValue(e)
            } finally {
                loading.postValue(false)
                _loading = false
            }
        }
    }

    /**
     * Clears the list and shows the shimmer again so the next loadItems starts as a fresh first
     * page.
     */
    fun resetGuests() {
        currentPage = 1
        pagination = null
        hasMoreData = true
        _items.postValue(emptyList())
        _showShimmer.postValue(true)
        _emptyData.postValue(false)
    }

    fun loadPurchasedGuest(id: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = activitiesRepository.getGuestsById(id)
                // A null response or a response without a guest posts nothing, and any exception
                // is ignored.
                response?.guest?.let { 
                    _purchasedItem.postValue(GuestMapper().singleGuestModelMapper(it).guest) 
                }
            } catch (e : Exception) {
            }
        }
    }

    fun loadPurchasedActivity(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = activitiesRepository.getActivityById(id)
                if (response != null) {
                    _purchasedItem.postValue(GuestMapper().singleGuestModelMapper(response).guest)
                }
            } catch (e : Exception) {
            }
        }
    }

    fun updateSelectedGuest(item: ActivitiesModel?){
        // Uses setValue, so this must be called on the main thread.
        _selectedGuest.value = item
    }

    fun createActivity(type: String, targetType: String, targetId: Long? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = ActivityCreateRequest(
                    type = type,
                    targetType = targetType,
                    targetId = targetId
                )
                // Fire-and-forget: the response is not read and nothing is posted back to the UI.
                activitiesRepository.createActivity(request)
            } catch (e: Exception) {
                // Failures are ignored so they don't affect the user
            }
        }
    }
}
