package org.elvefen.stories_v2.settings.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elvefen.stories_v2.settings.people.StoryPeopleUiState.Phase

/**
 * Shared pagination/state engine for the "who can see" picker lists. The list modes differ ONLY in:
 *   - [fetchPage]       – how a page of people is loaded,
 *   - [performAction]   – what the optimistic action on a row does.
 * Everything else (Loading→Content/Empty/Error phases, append-paging with `nextCursor`
 * advance + dedupe, optimistic removal + rollback-on-error, and one-shot change errors)
 * lives here once.
 *
 * Paging contract:
 *   - The first page is fetched WITHOUT a cursor. Each response's `nextCursor` is passed as-is
 *     to the next page, and paging stops as soon as `hasMore == false`.
 *   - Paging errors are recoverable: on a failed [loadMore] the loaded items + cursor are KEPT;
 *     the user retries by scrolling again.
 */
abstract class StoryPeopleListViewModel : ViewModel() {

    private val _state = MutableStateFlow(StoryPeopleUiState())
    val state: StateFlow<StoryPeopleUiState> = _state.asStateFlow()

    /** One-shot ping when a single action fails; the list rolls back. */
    private val _errors = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val errors = _errors.asSharedFlow()

    /** Cancellable so a Retry can't race an earlier in-flight load (no stale result can apply). */
    private var fetchJob: Job? = null
    private var started = false

    /** Single-flight start — only the first call triggers a fetch. */
    fun start() {
        // Later calls never reload. Use retry to fetch the first page again.
        if (started) return
        started = true
        fetchFirstPage()
    }

    /** Re-run the first-page load (error Retry). */
    fun retry() = fetchFirstPage()

    /** Load the next page. No-op while a page is in flight, nothing is loaded yet, or there is no
     *  `nextCursor` (end reached). */
    fun loadMore() {
        val s = _state.value
        // A null cursor means either the end was reached or a first-page reload has reset the
        // list. The phase check also blocks paging while Loading, Empty or Error.
        if (s.phase != Phase.Content || s.loadingMore || s.cursor == null) return
        val cursor = s.cursor
        fetchJob = viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            runCatching { fetchPage(cursor) }
                .onSuccess { page ->
                    _state.update { cur ->
                        cur.copy(
                            loadingMore = false,
                            people = (cur.people + page.people).dedupe(),
                            // Advance only what the backend returned, and only when it says more exists.
                            cursor = page.nextCursor.takeIf { page.hasMore },
                        )
                    }
                }
                .onFailure { e ->
                    // runCatching swallows CancellationException, so re-throw it to stay cooperatively
                    // cancelled. Otherwise KEEP what's loaded and just release the spinner (`cursor` still
                    // points at the un-fetched page, so re-scrolling retries it). No paging error UI.
                    if (e is CancellationException) throw e
                    _state.update { it.copy(loadingMore = false) }
                }
        }
    }

    /**
     * Apply a click on a listed person: the row is removed immediately (optimistic) and
     * [performAction] runs; on failure the row is put back and a one-shot error fires.
     * No-op if the person isn't in the list.
     */
    fun onAction(person: StoryPersonUi) {
        val prev = _state.value.people
        if (prev.none { it.id == person.id }) return

        // If removal empties the list and there is no further page, flip to the empty state;
        // otherwise just drop the row and keep the current phase.
        val next = prev.filterNot { it.id == person.id }
        _state.update {
            // Empty is shown only when nothing is left to page in. With a cursor still set, an
            // emptied list stays in Content so that loadMore can still fetch the next page.
            val phase = if (next.isEmpty() && it.cursor == null) Phase.Empty else it.phase
            it.copy(people = next, phase = phase)
        }

        viewModelScope.launch {
            val ok = try {
                performAction(person)
            } catch (e: CancellationException) {
                throw e // keep cooperative cancellation
            } catch (e: Exception) {
                // Any thrown exception other than cancellation counts the same as a false result.
                false
            }
            // The row was already removed optimistically; only a failure (false) rolls back.
            if (!ok) {
                // Only this row comes back, at its old place among the rows still listed, so rows
                // removed or paged in meanwhile stay as they are. Content is forced because the
                // optimistic removal may have switched to Empty, and the list now holds this person.
                _state.update { cur ->
                    val at = prev.takeWhile { it.id != person.id }.count { p -> cur.people.any { it.id == p.id } }
                    cur.copy(phase = Phase.Content, people = (cur.people.take(at) + person + cur.people.drop(at)).dedupe())
                }
                // tryEmit never suspends. With no collector the ping is dropped, and a slow
                // collector gets at most one buffered ping.
                _errors.tryEmit(Unit)
            }
        }
    }

    private fun fetchFirstPage() {
        // Cancel any in-flight fetch (prior first page OR a stale loadMore) so it can't finish and
        // clobber the fresh reset state.
        fetchJob?.cancel()
        // The cursor is cleared together with the list, so loadMore stays a no-op until the new
        // first page lands. The loading-more flag is cleared too, as a next-page load cancelled
        // here leaves it set.
        _state.update { it.copy(phase = Phase.Loading, people = emptyList(), cursor = null, loadingMore = false) }
        fetchJob = viewModelScope.launch {
            runCatching { fetchPage(cursor = null) }
                .onSuccess { page ->
                    val people = page.people.dedupe()
                    _state.update {
                        it.copy(
                            phase = if (people.isEmpty()) Phase.Empty else Phase.Content,
                            people = people,
                            // nextCursor only when more data exists
                            cursor = page.nextCursor.takeIf { page.hasMore },
                        )
                    }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e // cooperative cancel: no Error-phase write
                    // The list is already empty from the reset, so Error never shows stale rows.
                    _state.update { it.copy(phase = Phase.Error) }
                }
        }
    }

    /** Fetch one page from the screen's source at [cursor] (null for the first page). The viewmodel
     *  never interprets the cursor — it is forwarded as-is. */
    abstract suspend fun fetchPage(cursor: String?): StoryPeoplePage

    /** Apply the action for [person]. Return true on success, false on failure (the VM rolls back
     *  + fires a one-shot error). */
    abstract suspend fun performAction(person: StoryPersonUi): Boolean

    /**
     * distinctBy keeps the first occurrence, so a person repeated on a later page keeps the
     * earlier position and data.
     */
    private fun List<StoryPersonUi>.dedupe(): List<StoryPersonUi> =
        distinctBy { it.id }
}
