/*
 * Loads campaign pages from the repository on the I/O dispatcher, publishes them as LiveData and
 * reports progress as a TargetingState flow. fetchCampaigns runs one load at a time through
 * loadJob. A null cursor refreshes and replaces the list, and a cursor appends the next page.
 * observePaymentsWhileVisible fetches once, refreshes on each campaign payment and cancels the
 * pending load when cancelled.
 */
package org.elvefen.targeting.advertisement.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter

import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.request.models.CampaignsResponse
import org.elvefen.targeting.repository.TargetingRepository
import org.elvefen.targeting.viewModel.TargetingState

class AdvertisementViewModel(
    private val repository: TargetingRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val paymentUpdates: Flow<PaymentProduct> = emptyFlow(),
) : ViewModel() {
        /**
         * Latest load; a refresh cancels it, while a page request yields to it.
         */
        private var loadJob: Job? = null

        private val _uiState =
            MutableStateFlow<TargetingState>(TargetingState.Idle)
        private val _campaigns =
            MutableLiveData<CampaignsResponse>()
        /**
         * Only refreshes increment this, so the first refresh turns 0 into 1.
         */
        private val _refreshGeneration = MutableStateFlow(0L)

        val refreshGeneration: StateFlow<Long> = _refreshGeneration

        /**
         * Observable UI state
         */
        val uiState : StateFlow<TargetingState> = _uiState

        val campaigns: LiveData<CampaignsResponse> = _campaigns

        suspend fun observePaymentsWhileVisible(): Unit = coroutineScope {
            // Undispatched start subscribes to payments before the initial fetch below.
            launch(start = CoroutineStart.UNDISPATCHED) {
                paymentUpdates
                    .filter { it.type == "campaign" }
                    .collect { fetchCampaigns() }
            }
            try {
                fetchCampaigns()
                // Suspends until the caller cancels, keeping the payment collector running.
                awaitCancellation()
            } finally {
                // Stops an in-flight load so it cannot publish after observation ends.
                loadJob?.cancel()
            }
        }



        fun fetchCampaigns(cursor: String? = null) {
            // A next-page request is dropped while another load is still running
            if (cursor != null && loadJob?.isActive == true) return
            // Reached only for refreshes or when no load is active.
            loadJob?.cancel()
            if (cursor == null) _refreshGeneration.value += 1
            _uiState.value = TargetingState.Loading
            loadJob = viewModelScope.launch {
                try {
                    // A null response becomes an IOException and ends as an Error state.
                    val result = withContext(ioDispatcher) {
                        repository.fetchCampaigns(10, cursor)
                    } ?: throw IOException("Campaign response is missing")
                    val incomingCampaigns = result.campaigns.orEmpty()
                    val appendedCampaigns = if (cursor != null) {
                        _campaigns.value?.campaigns.orEmpty()
                    } else {
                        emptyList()
                    }
                    // Keeps the first item per id, so existing 1,2 plus incoming 2,3 gives 1,2,3.
                    val mergedCampaigns = (appendedCampaigns + incomingCampaigns)
                        .distinctBy { it.id }
                    // Other response fields come from the latest page only.
                    _campaigns.value = result.copy(campaigns = mergedCampaigns)
                    _uiState.value = TargetingState.Success
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _uiState.value = TargetingState.Error(e)
                }
            }
        }
    }
