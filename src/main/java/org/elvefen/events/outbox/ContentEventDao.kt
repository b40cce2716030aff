package org.elvefen.events.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * The outbox queue. [takeBatch] reads the next due rows and [markInFlight] claims them;
 * [prune] and [recoverInFlight] keep the queue from leaking.
 */
@Dao
internal interface ContentEventDao {
    /** Next batch to flush: the account's queued events, oldest first, whose retry time has come. */
    @Query(
        "SELECT * FROM content_events WHERE accountId = :accountId AND state = 0 AND nextAttemptAt <= :nowMs " +
        "ORDER BY occurredAtMs LIMIT :limit",
    )
    /**
     * Rows stay QUEUED until markInFlight runs, so two reads before a claim return the same
     * events.
     */
    suspend fun takeBatch(accountId: String, nowMs: Long, limit: Int): List<ContentEventEntity>

    /**
     * Room's default conflict strategy aborts, so inserting an eventId that already exists throws
     * instead of replacing the row.
     */
    @Insert
    suspend fun insertAll(events: List<ContentEventEntity>)

    /**
     * Sets state to IN_FLIGHT whatever the row's current state is.
     */
    @Query("UPDATE content_events SET state = 1 WHERE eventId IN (:eventIds)")
    suspend fun markInFlight(eventIds: List<String>)

    /** Acknowledged — drop them. */
    @Query("DELETE FROM content_events WHERE eventId IN (:eventIds)")
    suspend fun delete(eventIds: List<String>)

    /** Back to queued for a later attempt. */
    @Query(
        "UPDATE content_events SET state = 0, attemptCount = attemptCount + 1, nextAttemptAt = :nextAttemptAtMs " +
        "WHERE eventId IN (:eventIds)",
    )
    suspend fun requeue(eventIds: List<String>, nextAttemptAtMs: Long)

    /** Return claimed batches that never finished to the queue so they flush again. */
    @Query("UPDATE content_events SET state = 0 WHERE state = 1")
    suspend fun recoverInFlight(): Int

    /**
     * Deletes by age alone, so IN_FLIGHT rows past the threshold go too.
     */
    @Query("DELETE FROM content_events WHERE createdAt < :thresholdMs")
    suspend fun prune(thresholdMs: Long): Int

    /**
     * Counts both QUEUED and IN_FLIGHT rows for the account.
     */
    @Query("SELECT COUNT(*) FROM content_events WHERE accountId = :accountId")
    suspend fun countQueued(accountId: String): Int

    /** Drop content queued by any account but the given one. */
    @Query("DELETE FROM content_events WHERE accountId != :accountId")
    suspend fun deleteOtherAccounts(accountId: String): Int

    /**
     * Removes every row of every account and state.
     */
    @Query("DELETE FROM content_events")
    suspend fun clear()
}
