/*
 * Keeps a most-recent-first list of searched users, capped in length, in a state flow and mirrors
 * changes to the server. ensureLoaded fetches the server history once behind a mutex and merges it
 * after local entries. Add and remove change the local list at once, then send the server call in
 * a background IO scope without waiting or rolling back on failure.
 */
package org.elvefen.contacts.repository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.request.api.SocialApi
import org.elvefen.request.models.SearchHistoryRequest
import org.elvefen.request.models.UserModel

class SearchHistoryRepositoryImpl(
    private val api: SocialApi
) : SearchHistoryRepository {

    companion object {
        /**
         * Applied with take after each load and each insert, so the list never grows past this
         * count.
         */
        private const val MAX_ITEMS = 20
    }

    private val _history = MutableStateFlow<List<UserModel>>(emptyList())
    private val loadMutex = Mutex()

    @Volatile
    private var loaded = false
    override val historyFlow: StateFlow<List<UserModel>> = _history.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun ensureLoaded() {
        if (loaded || _history.value.isNotEmpty()) return
        loadMutex.withLock {
            // Checked again inside the lock so callers that waited on the mutex do not fetch a
            // second time.
            if (loaded || _history.value.isNotEmpty()) return
            try {
                val response = api.getSearchHistory()
                val fetched = response.users ?: emptyList()
                // Server entries already present by id are dropped, and the rest follow the local
                // ones, e.g. local [A] plus fetched [A, B] gives [A, B].
                _history.update { current ->
                    (current + fetched.filter { f -> current.none { it.id == f.id } }).take(MAX_ITEMS)
                }
                loaded = true
            } catch (e: Exception) {
                // Cancellation is rethrown; other errors leave loaded false so a later call tries
                // again.
                if (e is CancellationException) throw e
                // keep empty on failure
            }
        }
    }

    override suspend fun addToHistory(user: UserModel) {
        // Moves the user to the front and drops its older copy, e.g. [B, A, C] plus A gives [A, B,
        // C].
        _history.update { current ->
            (listOf(user) + current.filter { it.id != user.id }).take(MAX_ITEMS)
        }

        scope.launch {
            try {
                api.addSearchHistory(SearchHistoryRequest(user.id))
            } catch (_: Exception) {
                // best-effort sync
            }
        }
    }

    override suspend fun removeFromHistory(userId: Int) {
        _history.update { current -> current.filter { it.id != userId } }

        scope.launch {
            try {
                api.deleteSearchHistory(userId)
            } catch (_: Exception) {
            }
        }
    }
}
