/*
 * Declares suspending operations to read, create, rename, re-member and delete audience lists;
 * every call except deletion returns the resulting list.
 */
package org.elvefen.domain.stories.repository

import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.model.AudienceListKind

/**
 * Async access to the user's custom audience lists.
 */
interface AudienceListRepository {
    suspend fun getLists(): List<AudienceList>
    suspend fun getList(id: String): AudienceList
    suspend fun createList(kind: AudienceListKind, name: String, memberIds: List<String>): AudienceList
    suspend fun renameList(id: String, name: String): AudienceList
    suspend fun setMembers(id: String, memberIds: List<String>): AudienceList
    /**
     * Deletion reports success as a Boolean instead of returning the removed list.
     */
    suspend fun deleteList(id: String): Boolean
}
