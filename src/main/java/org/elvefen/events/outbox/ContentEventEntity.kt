package org.elvefen.events.outbox

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One event waiting to be uploaded.
 *
 * Rows are only ever inserted, never updated in place by an upsert. `payload` holds the
 * event's opaque bytes. Equality and hashing go by [eventId] alone.
 */
@Entity(tableName = "content_events")
internal data class ContentEventEntity(
    /** The event's id and primary key. */
    @PrimaryKey @ColumnInfo val eventId: String,

    /** Account this event belongs to. */
    @ColumnInfo val accountId: String,
    /** Epoch milliseconds when the event occurred. */
    @ColumnInfo val occurredAtMs: Long,
    /** Type code naming which form [payload] holds. */
    @ColumnInfo val eventType: Int,
    /** The event's opaque bytes. */
    @ColumnInfo val payload: ByteArray,
    /** `EventState.QUEUED` or `EventState.IN_FLIGHT`. */
    @ColumnInfo val state: Int,
    /** How many flush attempts have failed for this row. */
    @ColumnInfo val attemptCount: Int,
    /** Epoch millis before which a row must not be retried. */
    @ColumnInfo val nextAttemptAt: Long,
    /** Epoch millis the row was written, so stale events can be pruned. */
    @ColumnInfo val createdAt: Long,
) {
    /**
     * Compares eventId only, so two instances of one row with different state or attempts are
     * equal. The generated equals would compare the payload ByteArray by reference.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is ContentEventEntity && eventId == other.eventId)

    /**
     * Hashes eventId alone to match equals, so a Set holds one entry per event.
     */
    override fun hashCode(): Int = eventId.hashCode()
}
