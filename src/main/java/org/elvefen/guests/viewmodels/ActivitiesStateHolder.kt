package org.elvefen.guests.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.guests.repository.ActivitiesRepository
import org.elvefen.request.models.ActivitiesCountResponse
import org.elvefen.request.models.ActivitiesCountsModel

/**
 * Holds activity counts as LiveData. A cleared flag keeps the badge total at 0 until
 * resetClearedFlag is called.
 */
class ActivitiesStateHolder(
    private val activitiesRepository: ActivitiesRepository
) {
    private val _counts = MutableLiveData<ActivitiesCountResponse?>()
    val counts: LiveData<ActivitiesCountResponse?> = _counts

    private val _totalActivitiesCount = MutableLiveData<Int>(0)
    val totalActivitiesCount: LiveData<Int> = _totalActivitiesCount

    private val _activitiesCleared = MutableLiveData<Boolean>(false)
    val activitiesCleared: LiveData<Boolean> = _activitiesCleared

    /**
     * Fetch activity counts from the server and update the total count,
     * unless the badge has already been cleared.
     */
    fun getActivityCounts() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = activitiesRepository.getActivitiesCount()
                _counts.postValue(result)

                // Don't overwrite _totalActivitiesCount if user has already cleared it
                if (_activitiesCleared.value != true) {
                    if (result?.counts != null) {
                        val total = total(result.counts)
                        _totalActivitiesCount.postValue(total)
                    }
                }
            } catch (e: Exception) {
                // failure to refresh counts shouldn't crash; leave existing counts intact
            }
        }
    }

    /**
     * Immediately clear the activities badge (set total to 0).
     */
    fun clearActivitiesBadge() {
        // The flag is set at once, so a count fetch that returns after this sees it and keeps the
        // total at 0, and observers on the main thread see the badge marked cleared before the total
        // changes.
        _activitiesCleared.value = true
        _totalActivitiesCount.postValue(0)
    }

    /**
     * Reset the cleared flag.
     */
    fun resetClearedFlag() {
        // This does not restore the total; the next fetch recomputes it.
        _activitiesCleared.postValue(false)
    }

    private fun total(counts: ActivitiesCountsModel): Int {
        // For example, guests 2, shares 1 and favorites 3, with the rest 0, gives 6.
        return counts.guests + counts.shares + counts.downloads + counts.screenshots + counts.favorites + counts.unfollows
    }

    suspend fun fetchAndGetTotal(): Int {
        return try {
            val result = activitiesRepository.getActivitiesCount()
            _counts.postValue(result)
            // A null response or null counts gives 0, the same value returned on failure.
            val total = if (result?.counts != null) total(result.counts) else 0

            // Don't overwrite if user has already cleared activities
            if (_activitiesCleared.value != true) {
                _totalActivitiesCount.postValue(total)
            }
            // The computed total is returned even when the badge is cleared, so callers get the
            // server count while the badge stays at 0.
            total
        } catch (e: Exception) {
            0
        }
    }
}
