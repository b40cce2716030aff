package org.elvefen.events

import clientapi.events.v1.ContentEvent
import clientapi.events.v1.ContentEventType
import clientapi.events.v1.ContentType
import java.util.concurrent.TimeUnit

/** Checks an event before it is queued; the server would refuse it anyway. */
object ContentEventValidator {
    /** Device clocks run a little ahead; an event further in the future than this is refused. */
    private val MAX_FUTURE_MS = TimeUnit.MINUTES.toMillis(10)

    /** The outbox keeps events 7 days; an older one would be pruned unsent. */
    private val MAX_AGE_MS = TimeUnit.DAYS.toMillis(7)

    /** Why [event] must not be queued at [nowMs], or null when it is fine. */
    @JvmStatic
    fun reject(event: ContentEvent, nowMs: Long): String? = when {
        event.event_id.isBlank() -> "missing event_id"
        event.content_id <= 0L -> "missing content_id (${event.event_id})"
        event.content_type == ContentType.CONTENT_TYPE_UNSPECIFIED -> "missing content_type (${event.event_id})"
        event.event_type == ContentEventType.CONTENT_EVENT_TYPE_UNSPECIFIED -> "missing event_type (${event.event_id})"
        event.occurred_at <= 0L -> "missing occurred_at (${event.event_id})"
        event.occurred_at > nowMs + MAX_FUTURE_MS -> "occurred_at in the future (${event.event_id})"
        event.occurred_at < nowMs - MAX_AGE_MS -> "occurred_at too old (${event.event_id})"
        event.dwell_ms < 0 || event.playback_ms < 0 || event.stall_ms < 0 -> "negative duration (${event.event_id})"
        else -> null
    }
}
