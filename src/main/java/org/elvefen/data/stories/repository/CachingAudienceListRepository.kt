package org.elvefen.data.stories.repository

import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.model.AudienceListKind
import org.elvefen.domain.stories.repository.AudienceListRepository

/**
 * In-memory cache decorator over an [AudienceListRepository].
 * The list of audience lists is fetched once from the delegate and kept in memory. The cached
 * summaries are member-less (only the member count is kept). Mutations refresh the cache so
 * later reads stay current after a save.
 */
class CachingAudienceListRepository(private val delegate: AudienceListRepository) : AudienceListRepository {

    @Volatile private var cached: List<AudienceList>? = null

    /**
     * Concurrent first calls may each hit the delegate.
     */
    override suspend fun getLists(): List<AudienceList> =
        cached ?: delegate.getLists().also { cached = it }

    /**
     * Not cached, so the members come back in full.
     */
    override suspend fun getList(id: String): AudienceList = delegate.getList(id)

    override suspend fun createList(kind: AudienceListKind, name: String, memberIds: List<String>): AudienceList =
        delegate.createList(kind, name, memberIds).also { upsert(it) }

    override suspend fun renameList(id: String, name: String): AudienceList =
        delegate.renameList(id, name).also { upsert(it) }

    override suspend fun setMembers(id: String, memberIds: List<String>): AudienceList =
        delegate.setMembers(id, memberIds).also { upsert(it) }

    override suspend fun deleteList(id: String): Boolean {
        val removed = delegate.deleteList(id)
        // The cache changes only if the delegate removed the list.
        if (removed) remove(id)
        return removed
    }

    private fun upsert(list: AudienceList) {
        val summary = summary(list)
        cached = cached?.let { current ->
            val idx = current.indexOfFirst { it.id == summary.id }
            // Replacing in place keeps the order; new lists go last.
            if (idx >= 0) current.toMutableList().also { it[idx] = summary } else current + summary
        }
    }

    private fun remove(id: String) {
        cached = cached?.filterNot { it.id == id }
    }

    /**
     * Keeps the count but drops members: three member ids become memberCount 3 with no members. A
     * list that already has no members keeps its own memberCount.
     */
    private fun summary(list: AudienceList): AudienceList =
        list.copy(members = emptyList(), memberCount = list.memberCount.takeIf { list.members.isEmpty() } ?: list.members.size)
}
