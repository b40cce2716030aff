package org.elvefen.events.outbox

/**
 * Outbox row states.
 * - QUEUED    — waiting to be flushed.
 * - IN_FLIGHT — claimed by a flush, mid-upload. Recovering resets every
 *                IN_FLIGHT row to QUEUED so an interrupted flush is retried.
 */
internal object EventState {
    /**
     * DAO queries use the literals 0 and 1, so these values must stay in step with them.
     */
    const val QUEUED = 0
    const val IN_FLIGHT = 1
}
