/*
 * Loads people from the given source into a single StateFlow of PickerState that the UI observes,
 * along with search text and a set of chosen ids. load() sets Loading and replaces the list with
 * the first page. loadMore() appends later pages, but only while content is shown, a cursor
 * remains and no fetch is running. initSelection seeds the chosen ids once, and selectedIds()
 * reads them back as a list.
 */
package org.elvefen.stories_v2.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elvefen.domain.audience.model.AudienceSource
import org.elvefen.domain.audience.usecase.LoadAudienceUseCase
import org.elvefen.stories_v2.viewmodel.PickerState.Phase

/**
 * Loads the audience via [LoadAudienceUseCase], holds the multi-selection
 * set in memory, and surfaces it as a [PickerState].
 *
 * [source] decides where the people come from. The VM does not branch on
 * the source.
 */
class StoryPeoplePickerViewModel(
    private val loadAudience: LoadAudienceUseCase,
    private val source: AudienceSource,
) : ViewModel() {

    private val _state = MutableStateFlow(PickerState())
    val state: StateFlow<PickerState> = _state.asStateFlow()

    /**
     * The first page is requested when the view model is built, with no call needed from the UI.
     */
    init {
        load()
    }

    fun load() {
        _state.update { it.copy(phase = PickerState.Phase.Loading) }
        viewModelScope.launch {
            runCatching { loadAudience(source, cursor = null) }
                .onSuccess { page ->
                    // Dedup by id.
                    val deduped = page.users.distinctBy { it.id }
                    _state.update {
                        it.copy(
                            phase = if (deduped.isEmpty()) Phase.Empty else Phase.Content,
                            allUsers = deduped,
                            cursor = page.nextCursor,
                        )
                    }
                }
                .onFailure {
                    // A failed first load moves to Error and clears errorMessage, but leaves any
                    // users already held in place.
                    _state.update { cur -> cur.copy(phase = Phase.Error, errorMessage = null) }
                }
        }
    }

    fun loadMore() {
        val current = _state.value
        // With phase Content, cursor "c1" and loadingMore false, a fetch starts. A second call
        // before it finishes returns here because loadingMore is true.
        if (current.phase != Phase.Content || current.cursor == null || current.loadingMore) return
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            runCatching { loadAudience(source, current.cursor) }
                .onSuccess { page ->
                    _state.update { cur ->
                        // Dedup by id across pages.
                        val combined = (cur.allUsers + page.users).distinctBy { it.id }
                        cur.copy(
                            allUsers = combined,
                            cursor = page.nextCursor,
                            loadingMore = false,
                        )
                    }
                }
                .onFailure { _state.update { it.copy(loadingMore = false) } }
        }
    }

    fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
    }

    fun toggle(id: String) {
        _state.update {
            // Calling toggle("x") twice restores the original set.
            val next = if (it.selectedIds.contains(id)) it.selectedIds - id else it.selectedIds + id
            it.copy(selectedIds = next)
        }
    }

    private var selectionInitialized = false

    fun initSelection(ids: List<String>) {
        // Later calls are ignored even with different ids, so toggles made since the first call
        // are kept.
        if (selectionInitialized) return
        selectionInitialized = true
        _state.update { it.copy(selectedIds = ids.toSet()) }
    }

    fun selectedIds(): List<String> = _state.value.selectedIds.toList()
}
