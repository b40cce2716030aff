package org.elvefen.stories_v2.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elvefen.domain.stories.usecase.GetSegmentViewCountUseCase
import org.elvefen.domain.stories.usecase.GetStoryViewersUseCase
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.profile.repository.ProfileRepository
import clientapi.common.v1.ErrorCode
import org.elvefen.domain.stories.model.StoryViewer
import org.elvefen.domain.stories.model.StoryViewersPage
import org.elvefen.request.clientapi.ClientApiException

/**
 * Backs the viewers sheet. [state] is one atomic [ViewersUiState]; every update runs as a
 * read-modify-[MutableStateFlow.compareAndSet] retry loop so concurrent
 * loadMore/retry/refreshAccess writers cannot clobber each other.
 *
 * Rows are gated by [ViewersUiState.premium], which starts from the cached membership,
 * else `false`.
 */
class StoryViewersViewModel(
    private val profileRepository: ProfileRepository,
    private val getStoryViewers: GetStoryViewersUseCase,
    private val getSegmentViewCount: GetSegmentViewCountUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(ViewersUiState(premium = cachedPremium() == true))
    val state: StateFlow<ViewersUiState> = _state.asStateFlow()

    /** Current entitlement flag from [state]. */
    val premium: Boolean
        get() = _state.value.premium

    private var segmentId: String? = null

    /**
     * When set, a failed membership lookup fails the fetch instead of falling back to the
     * cached membership. Set by [refreshAccess], cleared after a successful first page.
     */
    private var requireFreshMembership = false

    /** Latest launched fetch; a new first-page fetch cancels it. */
    private var fetchJob: Job? = null

    /**
     * Opens the sheet prefilled with the known count (clamped at 0) and fetches the first
     * page. Re-opening the same segment is a no-op; any other segment id resets the state.
     */
    fun load(segmentId: String, knownTotal: Int = 0) {
        if (this.segmentId == segmentId) return
        this.segmentId = segmentId
        // The premium flag carries over from the previous segment.
        _state.value = ViewersUiState(totalCount = knownTotal.coerceAtLeast(0), premium = premium)
        fetchFirstPage(segmentId)
    }

    /** Re-resolves access and re-reads the first page of the current segment. */
    fun retry() {
        val id = segmentId ?: return
        fetchFirstPage(id)
    }

    /** Re-fetches the first page, requiring a fresh membership lookup. */
    fun refreshAccess() {
        requireFreshMembership = true
        retry()
    }

    /** Appends the next page; no-op without a cursor, while appending, or outside Content. */
    fun loadMore() {
        val id = segmentId ?: return
        val current = _state.value
        if (current.phase != ViewersUiState.Phase.Content || current.loadingMore || current.cursor == null) return
        // Storing the append as fetchJob lets a later first-page fetch cancel it before it can
        // merge into the fresh state.
        fetchJob = viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            try {
                val page = getStoryViewers(id, current.cursor)
                // Any blank viewer id locks the whole sheet, drops all rows and clears the premium
                // flag, rather than appending a partial page.
                if (page.viewers.any { it.id.isBlank() }) {
                    _state.update {
                        it.copy(
                            phase = ViewersUiState.Phase.Locked,
                            viewers = emptyList(),
                            premium = false,
                            loadingMore = false,
                            cursor = null,
                        )
                    }
                    return@launch
                }
                _state.update { s ->
                    val viewers = (s.viewers + page.viewers).distinctBy { it.id }
                    s.copy(
                        viewers = viewers,
                        loadingMore = false,
                        cursor = page.nextCursor?.takeIf { page.hasMore && it != current.cursor },
                        totalCount = max(s.totalCount, viewers.size),
                    )
                }
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled fetch never turns into a failure state.
                throw ce
            } catch (e: Exception) {
                val phase = failurePhase(e)
                _state.update {
                    // An Error keeps the loaded rows and cursor so loadMore can be tried again;
                    // every other failure phase wipes them.
                    if (phase == ViewersUiState.Phase.Error) {
                        it.copy(loadingMore = false)
                    } else {
                        it.copy(
                            phase = phase,
                            viewers = emptyList(),
                            loadingMore = false,
                            cursor = null,
                        )
                    }
                }
            }
        }
    }

    private fun fetchFirstPage(id: String) {
        fetchJob?.cancel()
        // Resetting before launch means rows from the previous segment are never shown while
        // loading.
        _state.update { it.copy(phase = ViewersUiState.Phase.Loading, viewers = emptyList(), loadingMore = false, cursor = null) }
        fetchJob = viewModelScope.launch {
            try {
                // A membership failure cancels the sibling requests and reaches the outer catch as
                // a failure phase.
                coroutineScope {
                    val membershipDeferred = async(Dispatchers.IO) {
                        try {
                            val types = profileRepository.getMyProfile(true).membershipTypes
                            types.isPremium() || types.isBusiness() || types.isVerified()
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            // A required fresh lookup must not fall back to the cache.
                            if (requireFreshMembership) throw e
                            // Without a cached membership the lookup error propagates.
                            cachedPremium() ?: throw e
                        }
                    }
                    // A failed count yields null and keeps the current total.
                    val countDeferred = async {
                        try {
                            getSegmentViewCount(id)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            null
                        }
                    }
                    val page = getStoryViewers(id, null)
                    val premium = membershipDeferred.await()
                    val total = countDeferred.await()
                        ?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt() ?: _state.value.totalCount
                    _state.value = viewersPageState(page, premium, total)
                    // Cleared only after success, so a failed fetch keeps requiring a fresh lookup
                    // on the next retry.
                    requireFreshMembership = false
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _state.update { it.copy(phase = failurePhase(e)) }
            }
        }
    }

    /** Cached-membership snapshot: `null` when no membership is cached. */
    private fun cachedPremium(): Boolean? = profileRepository.getMembershipTypes()?.let {
        it.isPremium() || it.isBusiness() || it.isVerified()
    }
}

/**
 * Maps a viewers-page load failure to a UI phase: a story that was not found is
 * [ViewersUiState.Phase.Unavailable], a rejected caller
 * [ViewersUiState.Phase.Forbidden], anything else [ViewersUiState.Phase.Error].
 */
fun failurePhase(e: Exception): ViewersUiState.Phase =
    when ((e as? ClientApiException)?.code) {
        ErrorCode.ERROR_CODE_NOT_FOUND -> ViewersUiState.Phase.Unavailable
        ErrorCode.ERROR_CODE_PERMISSION_DENIED -> ViewersUiState.Phase.Forbidden
        else -> ViewersUiState.Phase.Error
    }

/**
 * Maps a viewers page to the sheet's UI state. Rows with a blank id are dropped and
 * duplicate ids removed. The page is locked unless the caller is premium and no row
 * is masked, or there are no viewers at all. The cursor is only followed for a page
 * that has more and is not locked.
 */
fun viewersPageState(
    page: StoryViewersPage,
    premium: Boolean,
    knownTotal: Int,
): ViewersUiState {
    // distinctBy keeps the first row seen for each id.
    val rawViewers = page.viewers.filter { it.id.isNotBlank() }.distinctBy { it.id }
    // A blank id marks a viewer row the server masked.
    val hasMaskedViewer = page.viewers.any { it.id.isBlank() }
    val viewers = rawViewers
    // Masked rows are counted too, so a gated list still shows its size, and knownTotal stops the
    // count from shrinking. Example: knownTotal 3 and 5 rows, 2 with blank ids, give 5.
    val total = maxOf(knownTotal, if (hasMaskedViewer) page.viewers.size else viewers.size)
    // A total of zero never locks, so a non-premium caller with no viewers gets Empty.
    val locked = !(premium && !hasMaskedViewer) && total > 0
    val phase = when {
        locked -> ViewersUiState.Phase.Locked
        viewers.isEmpty() -> ViewersUiState.Phase.Empty
        else -> ViewersUiState.Phase.Content
    }
    return ViewersUiState(
        phase = phase,
        viewers = if (locked) emptyList() else viewers,
        totalCount = total,
        premium = premium && !hasMaskedViewer,
        cursor = page.nextCursor.takeIf { page.hasMore && !locked },
    )
}
