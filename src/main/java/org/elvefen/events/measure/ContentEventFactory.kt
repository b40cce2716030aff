/*
 * Builds ContentEvent envelopes from measurement state. Impression and view read an
 * ActiveItemSession, while the share, hide and not-interested events read an OutcomeContext
 * through the shared outcome builder. The share-to-DM and not-interested variants add their extra
 * field by copying the built event. Each event gets a fresh UuidV7 id, and the placement is split
 * into its surface and source wire values. Only view carries dwell, stall, playback, replay and
 * load fields.
 */
package org.elvefen.events.measure

import clientapi.events.v1.ContentEvent
import clientapi.events.v1.ContentEventType
import clientapi.events.v1.NotInterestedReason
import java.util.concurrent.TimeUnit
import org.elvefen.events.util.UuidV7

/**
 * Pure translation of settled measurement state into a [ContentEvent] envelope.
 *
 * Field normalization:
 * - Durations are clamped to `[0, 24h]`, and `stall_ms + playback_ms <= dwell_ms` is enforced.
 * - Counters and page positions are clamped to `[0, 0xFFFF]`.
 * - Missing request id / feed version are emitted as empty strings.
 */
object ContentEventFactory {

    /**
     * Bound for every duration field: 24h is 86,400,000 ms, which fits in an Int, so toClampedMs
     * can call toInt after clamping without overflow.
     */
    private val MAX_MEASUREMENT_MS = TimeUnit.HOURS.toMillis(24)
    private const val MAX_COUNTER = 0xFFFF

    /**
     * occurred_at is the session's wall-clock start rather than a caller-supplied time, so the
     * impression is stamped when the item's run began.
     */
    fun impression(session: ActiveItemSession): ContentEvent {
        return ContentEvent(
            event_id = UuidV7.generate(),
            content_type = session.contentType,
            content_id = session.contentId,
            occurred_at = session.startedAtWallMs,
            event_type = ContentEventType.CONTENT_EVENT_TYPE_IMPRESSION,
            network_type = session.networkType,
            placement = session.placement.surface.wire,
            source = session.placement.source.wire,
            feed_version = session.feedVersion.orEmpty(),
            request_id = session.requestId.orEmpty(),
            media_type = session.mediaType,
            page_position = session.pagePosition?.coerceIn(0, MAX_COUNTER),
        )
    }

    fun view(session: ActiveItemSession, occurredAtMs: Long): ContentEvent {
        // The order matters: dwell is clamped first, stall is capped by dwell, and playback is
        // capped by what remains. For example, dwell 1000, stall 700 and playback 500 give stall
        // 700 and playback min(500, 300) = 300.
        val dwell = session.dwellMs.toClampedMs()
        val stall = session.stallMs.toClampedMs().coerceAtMost(dwell)
        val play = session.playbackMs.toClampedMs().coerceAtMost(dwell - stall)
        // A missing content duration is sent as 0, and load_ok is passed through as the session
        // left it, which can be null.
        return ContentEvent(
            event_id = UuidV7.generate(),
            content_type = session.contentType,
            content_id = session.contentId,
            occurred_at = occurredAtMs,
            event_type = ContentEventType.CONTENT_EVENT_TYPE_VIEW,
            dwell_ms = dwell,
            replay_count = session.replayCount.coerceIn(0, MAX_COUNTER),
            playback_ms = play,
            stall_ms = stall,
            content_duration_ms = (session.contentDurationMs ?: 0L).toClampedMs(),
            load_ok = session.loadOk,
            network_type = session.networkType,
            placement = session.placement.surface.wire,
            source = session.placement.source.wire,
            feed_version = session.feedVersion.orEmpty(),
            request_id = session.requestId.orEmpty(),
            media_type = session.mediaType,
            page_position = session.pagePosition?.coerceIn(0, MAX_COUNTER),
        )
    }

    /**
     * copy keeps the event_id generated inside outcome, so the recipient is added without a second
     * id.
     */
    fun shareToDm(context: OutcomeContext, recipientAci: String, occurredAtMs: Long): ContentEvent =
        outcome(context, ContentEventType.CONTENT_EVENT_TYPE_SHARE_TO_DM, occurredAtMs)
            .copy(recipient_aci = recipientAci)

    fun shareExternal(context: OutcomeContext, occurredAtMs: Long): ContentEvent =
        outcome(context, ContentEventType.CONTENT_EVENT_TYPE_SHARE_EXTERNAL, occurredAtMs)

    fun hidePost(context: OutcomeContext, occurredAtMs: Long): ContentEvent =
        outcome(context, ContentEventType.CONTENT_EVENT_TYPE_HIDE_POST, occurredAtMs)

    /**
     * The reason is set by copying, so it appears only on this event type.
     */
    fun notInterested(
        context: OutcomeContext,
        reason: NotInterestedReason,
        occurredAtMs: Long,
    ): ContentEvent =
        outcome(context, ContentEventType.CONTENT_EVENT_TYPE_NOT_INTERESTED, occurredAtMs)
            .copy(reason = reason)

    /**
     * Shared envelope for the context-based events, without any dwell, stall or playback
     * measurement fields.
     */
    private fun outcome(
        context: OutcomeContext,
        eventType: ContentEventType,
        occurredAtMs: Long,
    ): ContentEvent = ContentEvent(
        event_id = UuidV7.generate(),
        content_type = context.contentType,
        content_id = context.contentId,
        occurred_at = occurredAtMs,
        event_type = eventType,
        network_type = context.networkType,
        placement = context.placement.surface.wire,
        source = context.placement.source.wire,
        feed_version = context.feedVersion.orEmpty(),
        request_id = context.requestId.orEmpty(),
        media_type = context.mediaType,
        page_position = context.pagePosition?.coerceIn(0, MAX_COUNTER),
    )

    /** Clamps to `[0, 24h]`; negative→0, oversize→max. */
    private fun Long.toClampedMs(): Int = this.coerceIn(0L, MAX_MEASUREMENT_MS).toInt()
}
