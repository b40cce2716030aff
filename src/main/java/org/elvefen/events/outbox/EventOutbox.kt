package org.elvefen.events.outbox

import java.util.concurrent.TimeUnit

/**
 * Thin wrapper over [ContentEventDao] for the queue's operations — write (insert),
 * batch, claim, settle, recover, prune — that skips the multi-id mutations when given no ids.
 */
internal class EventOutbox(private val dao: ContentEventDao) {

    /** Insert rows; an empty list is a no-op. */
    suspend fun write(rows: List<ContentEventEntity>) {
        // Skips the DAO call when there are no rows.
        if (rows.isEmpty()) return
        dao.insertAll(rows)
    }

    suspend fun takeBatch(accountId: String, nowMs: Long, limit: Int): List<ContentEventEntity> =
        dao.takeBatch(accountId, nowMs, limit)

    suspend fun markInFlight(eventIds: List<String>) {
        // Skips the IN (...) query entirely when no ids are given.
        if (eventIds.isNotEmpty()) dao.markInFlight(eventIds)
    }

    suspend fun delete(eventIds: Collection<String>) {
        // The DAO takes a List, so any Collection is copied into one.
        if (eventIds.isNotEmpty()) dao.delete(eventIds.toList())
    }

    suspend fun requeue(eventIds: Collection<String>, nextAttemptAtMs: Long) {
        if (eventIds.isNotEmpty()) dao.requeue(eventIds.toList(), nextAttemptAtMs)
    }

    suspend fun recoverInFlight(): Int = dao.recoverInFlight()

    /**
     * Example: with nowMs at day 8, the threshold is day 1. A row created exactly at day 1 is
     * kept, because the delete uses a strict <.
     */
    suspend fun prune(nowMs: Long): Int = dao.prune(nowMs - MAX_AGE_MS)

    /**
     * Counts IN_FLIGHT rows too, not only QUEUED ones.
     */
    suspend fun queuedCount(accountId: String): Int = dao.countQueued(accountId)

    /** Drop content queued by a different account than [accountId]. */
    suspend fun dropOtherAccounts(accountId: String): Int = dao.deleteOtherAccounts(accountId)

    /** Drop every queued row regardless of account. */
    suspend fun wipe() = dao.clear()

    companion object {
        // Prune threshold: rows older than 7 days are dropped.
        private val MAX_AGE_MS: Long = TimeUnit.DAYS.toMillis(7)
    }
}
