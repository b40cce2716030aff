package org.elvefen.data.mapper

import clientapi.collections.v1.CollectionPostsResponse
import clientapi.common.v1.User
import clientapi.common.v1.UserBadges
import clientapi.feed.v1.ForYouFeedResponse
import clientapi.posts.v1.HomeFeedResponse
import clientapi.posts.v1.Post
import clientapi.posts.v1.PostListResponse
import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaType
import clientapi.posts.v1.TargetAd
import clientapi.reels.v1.ReelsResponse
import clientapi.reposts.v1.RepostListResponse
import java.time.Instant
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ContentProvenance
import org.elvefen.domain.model.ContentProvenanceSource
import org.elvefen.domain.model.Media as DomainMedia
import org.elvefen.domain.model.Post as DomainPost
import org.elvefen.domain.model.Profile as DomainProfile
import org.elvefen.domain.model.Rendition
import org.elvefen.domain.model.TargetAction
import org.elvefen.domain.model.TargetAd as DomainTargetAd
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.TargetStatus
import org.elvefen.stories_v2.state.PresenceSource
import org.elvefen.stories_v2.state.StoryPresence

// ── Paging-envelope extractors ───────────────────────────────────────────────

/**
 * Maps a [HomeFeedResponse] to a [ContentPage].
 *
 * - [ContentPage.endCursor] is `next_cursor` when `has_more` is set and the cursor is non-empty.
 * - [ContentPage.allCaughtUp] signals that the user has caught up with current content.
 * - Items are tagged with [ContentProvenanceSource.FOLLOWING].
 */
fun HomeFeedResponse.toContentPage(): ContentPage =
    ContentPage(
        items = posts.toContentItems(ContentProvenanceSource.FOLLOWING),
        nextCursor = next_cursor.endCursorOrNull(has_more),
        allCaughtUp = all_caught_up,
        hasMore = has_more,
    )

/**
 * Maps a [PostListResponse] to a [ContentPage], attaching the supplied [source].
 */
fun PostListResponse.toContentPage(
    source: ContentProvenanceSource,
): ContentPage =
    ContentPage(
        items = posts.toContentItems(source),
        nextCursor = next_cursor.endCursorOrNull(has_more),
        hasMore = has_more,
    )

/**
 * Maps a [CollectionPostsResponse] to a [ContentPage], tagging items with [ContentProvenanceSource.SAVED].
 */
fun CollectionPostsResponse.toContentPage(): ContentPage =
    ContentPage(
        items = posts.toContentItems(ContentProvenanceSource.SAVED),
        nextCursor = next_cursor.endCursorOrNull(has_more),
        hasMore = has_more,
    )

/**
 * Maps a [RepostListResponse] to a [ContentPage].
 * Items without a post are skipped.
 */
fun RepostListResponse.toContentPage(): ContentPage =
    ContentPage(
        items = items.mapNotNull { item ->
            item.post?.toDomain()?.let { ContentItem(it, ContentProvenance(source = ContentProvenanceSource.PROFILE)) }
        },
        nextCursor = next_cursor.endCursorOrNull(has_more),
        hasMore = has_more,
    )

/**
 * Maps a [ForYouFeedResponse] to a [ContentPage].
 *
 * [nextBatch] is used as the end cursor when the page has at least one item.
 * Empty `request_id` and `feed_version` values are stored as null in [ContentProvenance],
 * and each item's `page_position` becomes its provenance position.
 */
fun ForYouFeedResponse.toContentPage(nextBatch: String?): ContentPage {
    // Empty strings become null so provenance never carries an empty id or version.
    val requestId = request_id.takeIf { it.isNotEmpty() }
    val feedVersion = feed_version.takeIf { it.isNotEmpty() }
    // Items without a post are dropped, but surviving items keep the server's page_position, so
    // positions may have gaps.
    val items = items.mapNotNull { feedItem ->
        feedItem.post?.toDomain()?.let { post ->
            ContentItem(
                post = post,
                provenance = ContentProvenance(
                    source = ContentProvenanceSource.FOR_YOU,
                    requestId = requestId,
                    feedVersion = feedVersion,
                    pagePosition = feedItem.page_position,
                ),
            )
        }
    }
    // The check runs on the filtered items. If every item lacks a post, the cursor is null and
    // paging stops even when nextBatch is set.
    return ContentPage(
        items = items,
        nextCursor = if (items.isNotEmpty()) nextBatch else null,
    )
}

/**
 * Maps a [ReelsResponse] to a [ContentPage] for the Reels feed.
 *
 * Each item is tagged with [ContentProvenanceSource.REELS]; `page_positions` is used
 * for the provenance position only when it holds one entry per post.
 * [nextCursor] is used as the end cursor when the response has posts.
 */
fun ReelsResponse.toContentPage(nextCursor: String?): ContentPage {
    val requestId = request_id.takeIf { it.isNotEmpty() }
    val feedVersion = feed_version.takeIf { it.isNotEmpty() }
    // Positions are kept only when page_positions has exactly one entry per post. With 3 posts and
    // 2 positions every item gets a null position, so no post is paired with another post's
    // position.
    val items = posts.mapIndexed { idx, post ->
        ContentItem(
            post = post.toDomain(),
            provenance = ContentProvenance(
                source = ContentProvenanceSource.REELS,
                requestId = requestId,
                feedVersion = feedVersion,
                pagePosition = page_positions.getOrNull(idx)?.takeIf { page_positions.size == posts.size },
            ),
        )
    }
    // Every post yields an item here, so checking posts matches checking items.
    return ContentPage(
        items = items,
        nextCursor = if (posts.isNotEmpty()) nextCursor else null,
    )
}

// ── Private helpers ──────────────────────────────────────────────────────────

/**
 * Tags each [Post] in this list with [source] and returns a [ContentItem] list.
 */
private fun List<Post>.toContentItems(source: ContentProvenanceSource): List<ContentItem> =
    this.map { protoPost ->
        ContentItem(protoPost.toDomain(), ContentProvenance(source = source))
    }

/**
 * Returns this [String] as the cursor if [hasMore] is true and the string is non-empty,
 * otherwise null (stops pagination).
 */
private fun String.endCursorOrNull(hasMore: Boolean): String? =
    if (!hasMore) null else this.takeIf { it.isNotEmpty() }

// ── StoryPresence extractors ─────────────────────────────────────────────────

/**
 * Extracts [StoryPresence] values from a [Post] list.
 *
 * Each post whose author's story badge has `has_stories` set yields a presence entry.
 * Authors with blank ids are skipped; duplicates by author id keep the first entry.
 */
fun List<Post>.toStoryPresences(): List<StoryPresence> =
    this.mapNotNull { post ->
        val author = post.author ?: return@mapNotNull null
        // The badge is checked before the id, so posts without active stories are dropped whatever
        // their author id.
        val badge = author.story_badge?.takeIf { it.has_stories } ?: return@mapNotNull null
        // Surviving duplicates are removed after mapping, and distinctBy keeps the first post seen
        // per author.
        val authorId = author.id.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        StoryPresence(
            authorId = authorId,
            chatUuid = author.uuid?.takeIf { it.isNotEmpty() },
            hasUnseen = badge.has_unseen,
            latestPublishedAtMs = badge.latest_published_at_unix_ms,
            expiresAtMs = badge.expires_at_unix_ms,
            source = PresenceSource.EXTRAS,
        )
    }.distinctBy { it.authorId }

// ── Proto → domain mappers ──────────────────────────────────────────────────

fun Post.toDomain(): DomainPost =
    DomainPost(
        id = id.toLongOrNull() ?: 0L,
        user = author.toProfile(),
        description = description,
        hashtags = hashtags.joinToString(" ").ifEmpty { null },
        createAt = created_at.toEpochMs(),
        medias = medias.map { media -> media.toDomain() },
        likesCount = counters?.likes.toCount(),
        superLikesCount = counters?.super_likes.toCount(),
        commentsCount = counters?.comments.toCount(),
        collectionsCount = counters?.collections.toCount(),
        sharesCount = counters?.shares.toCount(),
        viewCount = counters?.views ?: 0L,
        isLiked = viewer?.is_liked ?: false,
        isSelf = viewer?.is_self ?: false,
        saved = viewer?.is_collected ?: false,
        repostSaved = viewer?.is_reposted ?: false,
        allowDownload = flags?.allow_download ?: false,
        commentAvailable = flags?.comment_available ?: false,
        hasAiBadge = flags?.has_ai_badge ?: false,
        isAdultContent = flags?.is_adult ?: false,
        targetStatus = viewer?.target_status?.let { TargetStatus(null, it.value) },
        target = target_ad?.toDomain(),
        cachedMediaRatio = DomainPost.calculateMediaRatio(medias.map { it.toDomain() }),
    )

/**
 * A target with a blank campaign or event id maps to null, so the post has no targetAd.
 * Whitespace-only ids count as blank.
 */
private fun TargetAd.toDomain(): DomainTargetAd? =
    if (campaign_id.isBlank() || event_id.isBlank()) {
        null
    } else {
        DomainTargetAd(
            campaignId = campaign_id,
            eventId = event_id,
            action = TargetAction.fromCode(action_type.value),
            extraData = extra_data?.takeIf { it.isNotBlank() },
            phoneNumbers = phone_numbers,
        )
    }

/**
 * A null user gives a null profile. A non-numeric id gives a null numeric id, while publicId keeps
 * the raw string. The small avatar is preferred; the large one is used only when small is missing
 * or empty.
 */
fun User?.toProfile(): DomainProfile? =
    this?.let { profile ->
        DomainProfile(
            uuid = profile.uuid?.takeIf { it.isNotEmpty() },
            id = profile.id,
            numericId = profile.id.toIntOrNull(),
            profileName = profile.name.ifEmpty { null },
            username = profile.username.ifEmpty { null },
            avatar = profile.avatar?.small?.ifEmpty { null }
                ?: profile.avatar?.large?.ifEmpty { null },
            isSubscribed = profile.is_followed,
            isSelf = profile.is_self,
            membershipTypes = profile.badges.toMembershipTypes(),
        )
    }

/**
 * Null badges give an empty list. Otherwise the order is always verified, premium, business.
 */
private fun UserBadges?.toMembershipTypes(): List<MembershipType> {
    if (this == null) return emptyList()
    return buildList {
        if (verified) add(MembershipType.VERIFIED)
        if (premium) add(MembershipType.PREMIUM)
        if (business) add(MembershipType.BUSINESS)
    }
}

fun PostMedia.toDomain(): DomainMedia {
    // Renditions with an empty url are dropped, so every kept rendition has a usable url.
    val renditions = renditions.mapNotNull { source ->
        source.url
            .takeIf { it.isNotEmpty() }
            ?.let { url ->
                Rendition(
                    name = source.name,
                    url = url,
                    width = source.width,
                    height = source.height,
                )
            }
    }
    // Media type codes: 2 for video, 1 for everything else
    val derivedType = when (type) {
        // Only the video type maps to 2; unknown and future types fall back to 1.
        PostMediaType.POST_MEDIA_TYPE_VIDEO -> 2
        else -> 1
    }
    return DomainMedia(
        type = derivedType,
        aspectRatio = aspect_ratio,
        width = width,
        height = height,
        poster = poster.ifEmpty { null },
        renditions = renditions,
        position = position,
        cachedAspectRatioFloat = MediaDataMapper.resolveRatio(width, height, aspect_ratio),
    )
}

/**
 * Null counts become 0, and values are clamped to 0..Int.MAX_VALUE before narrowing, so a negative
 * count reads 0 and 3_000_000_000 reads 2_147_483_647 instead of wrapping.
 */
private fun Long?.toCount(): Int =
    (this ?: 0L).coerceIn(INT_MIN_RANGE, INT_MAX_RANGE).toInt()

/**
 * A missing timestamp stays null rather than becoming 0.
 */
private fun Instant?.toEpochMs(): Long? = this?.toEpochMilli()

/**
 * Clamp bounds for toCount. The upper bound equals Int.MAX_VALUE.
 */
private const val INT_MIN_RANGE: Long = 0L
private const val INT_MAX_RANGE: Long = 2_147_483_647L
