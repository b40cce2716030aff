/*
 * Converts activity API responses into presentation models. A list response becomes an
 * ActivitiesPage, and each row goes through Activity.toPresentation. That function maps the actor
 * profile, turns enums into string keys and formats timestamps as ISO text. It also picks one
 * preview URL from the post's media. Empty protocol strings become null throughout, and every enum
 * mapper returns null for its unspecified value.
 */
package org.elvefen.data.mapper

import clientapi.activities.v1.Activity
import clientapi.activities.v1.ActivityType
import clientapi.activities.v1.GetActivityResponse
import clientapi.activities.v1.GuestViewType
import clientapi.activities.v1.ListActivitiesResponse
import clientapi.activities.v1.RelationType
import clientapi.activities.v1.TargetType
import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaType
import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.ActivitiesPage
import org.elvefen.request.models.GuestRelationType
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.PaymentOfferPrice
import org.elvefen.request.models.ProfileData

/**
 * appendInstant(6) prints the instant in UTC with exactly six fractional-second digits, padding
 * with zeros, so all activity timestamps share one fixed-width format.
 */
private val ACTIVITY_TIME_FORMAT = DateTimeFormatterBuilder().appendInstant(6).toFormatter()

fun ListActivitiesResponse.toActivitiesPage(): ActivitiesPage {
    // The cursor survives only when has_more is true and the cursor is non-empty, so a cursor sent
    // with has_more=false is dropped.
    val validCursor = next_cursor.takeIf { has_more && it.isNotEmpty() }
    // Throws IllegalStateException instead of returning a page that claims more data but has no
    // way to fetch it.
    if (has_more && validCursor == null) {
        error("Activities contract violation: has_more=true without next_cursor")
    }

    return ActivitiesPage(
        activities = activities.map { it.toPresentation() },
        nextCursor = validCursor,
        hasMore = has_more,
    )
}

/**
 * Yields null when the response carries no activity.
 */
fun GetActivityResponse.toPresentation(): ActivitiesModel? = activity?.toPresentation()

private fun Activity.toPresentation(): ActivitiesModel {
    val actorProfile = actor.toProfile()
    // With no actor profile, user and uuid are both null. A profile without a numeric id gets id
    // 0.
    val profileData = actorProfile?.let { profile ->
        ProfileData(
            id = profile.numericId ?: 0,
            profileName = profile.profileName,
            username = profile.username,
            description = profile.description,
            avatar = profile.avatar,
            isSubscribed = profile.isSubscribed,
            isSelf = profile.isSelf,
            membershipTypes = profile.membershipTypes,
        )
    }

    return ActivitiesModel(
        id = id.takeIf { it.isNotEmpty() },
        uuid = actorProfile?.uuid,
        user = profileData,
        activityType = type.toPresentation(),
        targetType = target_type.toPresentation(),
        targetId = target_id.takeIf { it.isNotEmpty() },
        createdAt = created_at.toIsoString(),
        unlockPrice = unlock_price?.let {
            // The amount is converted to Float, and an empty display text becomes a null
            // priceText.
            PaymentOfferPrice(
                amount = it.amount.toFloat(),
                priceText = it.display_text.takeIf { text -> text.isNotEmpty() },
            )
        },
        isUnlocked = is_unlocked,
        expiresAt = expires_at.toIsoString(),
        relationTypes = relation_types.mapNotNull { it.toPresentation() },
        viewType = view_type.toPresentation(),
        viewedAt = null,
        contentV2 = null,
        postPreviewUrl = post_preview?.medias
            ?.sortedBy { it.position }
            ?.firstNotNullOfOrNull { it.previewUrl() },
    )
}

private fun ActivityType.toPresentation(): String? = when (this) {
    ActivityType.ACTIVITY_TYPE_SHARE -> "shares"
    ActivityType.ACTIVITY_TYPE_DOWNLOAD -> "downloads"
    ActivityType.ACTIVITY_TYPE_FAVORITE -> "favorites"
    ActivityType.ACTIVITY_TYPE_SCREENSHOT -> "screenshots"
    ActivityType.ACTIVITY_TYPE_UNFOLLOWER -> "unfollowers"
    ActivityType.ACTIVITY_TYPE_GUEST -> "guests"
    ActivityType.ACTIVITY_TYPE_CHAT_PROFILE_GUEST -> "chatProfileGuests"
    ActivityType.ACTIVITY_TYPE_UNSPECIFIED -> null
}

private fun TargetType.toPresentation(): String? = when (this) {
    TargetType.TARGET_TYPE_POST -> "post"
    TargetType.TARGET_TYPE_PROFILE -> "profile"
    TargetType.TARGET_TYPE_UNSPECIFIED -> null
}

private fun GuestViewType.toPresentation(): String? = when (this) {
    GuestViewType.GUEST_VIEW_TYPE_SOCIAL_PROFILE -> "socialProfile"
    GuestViewType.GUEST_VIEW_TYPE_CHAT_PROFILE -> "chatProfile"
    GuestViewType.GUEST_VIEW_TYPE_UNSPECIFIED -> null
}

/**
 * ACTOR_IS_FOLLOWING maps to MY_FOLLOWER and ACTOR_IS_FOLLOWED to MY_FOLLOWING, because the actor
 * follows or is followed by the viewing user. Unspecified values return null and are removed by
 * mapNotNull in the caller.
 */
private fun RelationType.toPresentation(): GuestRelationType? = when (this) {
    RelationType.RELATION_TYPE_FROM_CONTACT -> GuestRelationType.FROM_CONTACTS
    RelationType.RELATION_TYPE_ACTOR_IS_FOLLOWING -> GuestRelationType.MY_FOLLOWER
    RelationType.RELATION_TYPE_ACTOR_IS_FOLLOWED -> GuestRelationType.MY_FOLLOWING
    RelationType.RELATION_TYPE_FROM_REGION -> GuestRelationType.FROM_MY_REGION
    RelationType.RELATION_TYPE_UNSPECIFIED -> null
}

/**
 * A video first tries its non-empty poster. After that, named renditions are tried in preference
 * order, then any rendition with a non-empty URL. For example, an image holding only medium and
 * large renditions returns the medium URL. The result is null when nothing has a URL.
 */
private fun PostMedia.previewUrl(): String? {
    if (type == PostMediaType.POST_MEDIA_TYPE_VIDEO) {
        // The return inside let exits previewUrl itself, so the rendition lookup is skipped.
        poster.takeIf { it.isNotEmpty() }?.let { return it }
    }

    // Images prefer the smallest size first. Every other media type tries main and then main_hc.
    val renditionNames = if (type == PostMediaType.POST_MEDIA_TYPE_IMAGE) {
        listOf("small", "medium", "large")
    } else {
        listOf("main", "main_hc")
    }

    renditionNames.forEach { name ->
        renditions.firstOrNull { it.name == name }?.url?.takeIf { it.isNotEmpty() }?.let { return it }
    }

    return renditions.firstNotNullOfOrNull { it.url.takeIf { url -> url.isNotEmpty() } }
}

/**
 * A null instant passes through as null instead of being formatted.
 */
private fun Instant?.toIsoString(): String? =
    this?.let { ACTIVITY_TIME_FORMAT.format(it) }
