/*
 * Turns a content source, launch origin, content type and optional provenance into the Placement
 * that events report. The first `resolve` derives the surface and then delegates to the second,
 * which picks the source. A known provenance always wins, and only UNKNOWN provenance falls back
 * to mapping the content source, with the origin consulted for single and shared posts.
 */
package org.elvefen.events.taxonomy

import org.elvefen.domain.model.ContentProvenanceSource
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.ContentType

object SurfaceResolver {
    fun resolve(
        source: ContentSource,
        origin: ContentOrigin,
        contentType: ContentType,
        provenanceSource: ContentProvenanceSource = ContentProvenanceSource.UNKNOWN,
    ): Placement = resolve(surfaceOf(source, contentType), source, origin, provenanceSource)

    fun resolve(
        surface: Surface,
        source: ContentSource,
        origin: ContentOrigin,
        provenanceSource: ContentProvenanceSource = ContentProvenanceSource.UNKNOWN,
    ): Placement = Placement(
        surface = surface,
        source = sourceOf(provenanceSource) ?: sourceOf(source, origin),
    )

    /**
     * The content type is checked first, so a Single or SharedPost reel reports Surface.REELS, not
     * POST.
     */
    private fun surfaceOf(source: ContentSource, contentType: ContentType): Surface = when {
        contentType == ContentType.REELS -> Surface.REELS
        source is ContentSource.Single || source is ContentSource.SharedPost -> Surface.POST
        else -> Surface.FEED
    }

    /**
     * Only Single and SharedPost consult the origin. With an UNKNOWN origin a SharedPost reports
     * DIRECT_LINK, while a Single reports UNKNOWN.
     */
    private fun sourceOf(source: ContentSource, origin: ContentOrigin): Source = when (source) {
        is ContentSource.Subscriptions -> Source.FOLLOWING
        is ContentSource.Recommendations -> Source.EXPLORE
        is ContentSource.ReelsRecommendations -> Source.REELS
        is ContentSource.UserContent,
        is ContentSource.MyContent,
        is ContentSource.UserReposts,
        is ContentSource.MyReposts -> Source.PROFILE
        is ContentSource.Collections -> Source.SAVED
        is ContentSource.Single -> fromOrigin(origin, fallback = Source.UNKNOWN)
        is ContentSource.SharedPost -> fromOrigin(origin, fallback = Source.DIRECT_LINK)
    }

    /**
     * Returns null for UNKNOWN, which makes `resolve` fall through to the source-and-origin
     * mapping.
     */
    private fun sourceOf(source: ContentProvenanceSource): Source? = when (source) {
        ContentProvenanceSource.FOR_YOU -> Source.FOR_YOU
        ContentProvenanceSource.FOLLOWING -> Source.FOLLOWING
        ContentProvenanceSource.EXPLORE -> Source.EXPLORE
        ContentProvenanceSource.SAVED -> Source.SAVED
        ContentProvenanceSource.REELS -> Source.REELS
        ContentProvenanceSource.PROFILE -> Source.PROFILE
        ContentProvenanceSource.SEARCH -> Source.SEARCH
        ContentProvenanceSource.EXTERNAL_LINK -> Source.EXTERNAL_LINK
        ContentProvenanceSource.DIRECT_LINK -> Source.DIRECT_LINK
        ContentProvenanceSource.CHAT -> Source.CHAT
        ContentProvenanceSource.PUSH -> Source.PUSH
        ContentProvenanceSource.NOTIFICATIONS -> Source.NOTIFICATIONS
        ContentProvenanceSource.UNKNOWN -> null
    }

    /**
     * Any known origin overrides the fallback. For example, a Single opened from CHAT reports
     * Source.CHAT.
     */
    private fun fromOrigin(origin: ContentOrigin, fallback: Source): Source = when (origin) {
        ContentOrigin.DIRECT_LINK -> Source.DIRECT_LINK
        ContentOrigin.CHAT -> Source.CHAT
        ContentOrigin.PUSH -> Source.PUSH
        ContentOrigin.NOTIFICATIONS -> Source.NOTIFICATIONS
        ContentOrigin.UNKNOWN -> fallback
    }
}
