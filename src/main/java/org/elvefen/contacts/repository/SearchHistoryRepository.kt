/*
 * Contract for a user search history exposed as a state flow, with loading, adding and removal by
 * id.
 */
package org.elvefen.contacts.repository

import kotlinx.coroutines.flow.StateFlow
import org.elvefen.request.models.UserModel

interface SearchHistoryRepository {
    val historyFlow: StateFlow<List<UserModel>>
    suspend fun ensureLoaded()
    suspend fun addToHistory(user: UserModel)
    suspend fun removeFromHistory(userId: Int)
}
