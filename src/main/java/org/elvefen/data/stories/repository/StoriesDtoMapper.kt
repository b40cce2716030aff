/*
 * Converts stories client API DTOs into domain story models. Tray entries become segment-less
 * UserStory summaries. Full reel responses and single segments become UserStory values with their
 * segments, settings and viewer push state. Author and viewer names prefer the system contact name
 * found by the user's uuid, then the profile name, then an empty string. Avatars prefer the small
 * image over the large one. Segment media is picked by kind and resolved from named renditions
 * with empty-URL fallbacks, and missing timestamps become 0.
 */
package org.elvefen.data.stories.repository

import clientapi.common.v1.User
import clientapi.stories.v1.SegmentView
import clientapi.stories.v1.StoryKind
import clientapi.stories.v1.StoryPushControlMode
import clientapi.stories.v1.StoryReelResponse
import clientapi.stories.v1.TrayEntryView
import clientapi.stories.v1.ViewerStoryPushState
import clientapi.stories.v1.ViewerView

import java.time.Instant

import org.elvefen.domain.stories.model.PushNotifyState
import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.SegmentMediaType
import org.elvefen.domain.stories.model.StoryAuthor
import org.elvefen.domain.stories.model.StoryAuthorRef
import org.elvefen.domain.stories.model.StoryCapabilities
import org.elvefen.domain.stories.model.StoryMedia
import org.elvefen.domain.stories.model.StoryPushControl
import org.elvefen.domain.stories.model.StoryRingType
import org.elvefen.domain.stories.model.StorySegment
import org.elvefen.domain.stories.model.StorySettings
import org.elvefen.domain.stories.model.StoryTextPayload
import org.elvefen.domain.stories.model.StoryViewer
import org.elvefen.domain.stories.model.UserStory
import org.thoughtcrime.securesms.recipients.ContactNameLookup

/**
 * Переводит stories-DTO (clientapi.stories.v1.*) в модели домена.
 */
internal fun TrayEntryView.toUserStory(): UserStory {
  // A tray entry carries no segments, and its capabilities depend only on whether the author is
  // the current user.
  val author = author.toStoryAuthor()
  return UserStory(
    author = author,
    segments = emptyList(),
    capabilities = StoryCapabilities(author.isSelf),
    hasUnseen = has_unseen,
    ringType = ring_type.toRingType(),
    latestPublishedAtMs = latest_published_at_unix_ms.toLong(),
    expiresAtMs = expires_at_unix_ms.toLong(),
  )
}

/**
 * A null user still yields a viewer with empty id and name, null username and avatar, and false
 * badges; a missing viewed_at becomes 0.
 */
internal fun ViewerView.toStoryViewer(): StoryViewer {
  val u = user
  return StoryViewer(
    id = u?.id ?: "",
    // Имя из системных контактов, иначе имя из профиля
    name = ContactNameLookup.systemContactName(u?.uuid) ?: u?.name ?: "",
    username = u?.username?.takeIf { it.isNotEmpty() },
    avatarUrl = u?.avatar?.small?.takeIf { it.isNotEmpty() } ?: u?.avatar?.large?.takeIf { it.isNotEmpty() },
    viewedAtMs = viewed_at.toEpochMs(),
    viewCount = view_count,
    liked = liked,
    verified = u?.badges?.verified ?: false,
    premium = u?.badges?.premium ?: false,
  )
}

/**
 * Uses the same name and avatar fallback chain as toStoryAuthor, but without the profile name,
 * business badge, chat uuid or self flag.
 */
internal fun User?.toStoryAuthorRef(): StoryAuthorRef = StoryAuthorRef(
    id = this?.id ?: "",
    name = ContactNameLookup.systemContactName(this?.uuid) ?: this?.name ?: "",
    username = this?.username?.takeIf { it.isNotEmpty() },
    avatarUrl = this?.avatar?.small?.takeIf { it.isNotEmpty() } ?: this?.avatar?.large?.takeIf { it.isNotEmpty() },
    verified = this?.badges?.verified ?: false,
    premium = this?.badges?.premium ?: false,
)

internal fun SegmentView.toStorySegment(): StorySegment {
  val seg = this
  // Both id and serverId take the server segment id. createdAt prefers published_at over
  // created_at and becomes 0 when both are null.
  return StorySegment(
    id = seg.id,
    serverId = seg.id,
    mediaType = seg.kind.toMediaType(),
    durationMs = seg.duration_ms.toLong(),
    createdAt = (seg.published_at ?: seg.created_at).toEpochMs(),
    seen = seg.seen,
    isLiked = seg.viewer_liked,
      viewCount = seg.view_count,
    content = seg.toReadyContent(),
  )
}

/**
 * Сегмент → [SegmentContent.Ready]: медиа сегмента и подпись (пустая подпись → null).
 */
fun SegmentView.toReadyContent(): SegmentContent.Ready = SegmentContent.Ready(
  media = toStoryMedia(),
  caption = caption.takeIf { it.isNotEmpty() },
)

/** KIND_VIDEO → [StoryMedia.Video], KIND_TEXT → [StoryMedia.Text], иначе
 *  [StoryMedia.Image]. Рендишены берутся из блока `media`. */
private fun SegmentView.toStoryMedia(): StoryMedia = when (kind) {
    // An empty poster becomes null. The video URL can be an empty string when no rendition has a
    // URL.
    StoryKind.STORY_KIND_VIDEO ->
        StoryMedia.Video(media.videoUrl(), media?.poster?.takeIf { it.isNotEmpty() })
    StoryKind.STORY_KIND_TEXT ->
        // Оформление из text_payload; без него — EMPTY-дефолт.
        StoryMedia.Text(text_payload?.toDomain() ?: StoryTextPayload.EMPTY)
    else -> StoryMedia.Image(media.imageUrl(), media.thumbnailUrl())
}

internal fun User?.toStoryAuthor(): StoryAuthor = StoryAuthor(
    id = this?.id ?: "",
    name = ContactNameLookup.systemContactName(this?.uuid) ?: this?.name ?: "",
    profileName = this?.name,
    username = this?.username?.takeIf { it.isNotEmpty() },
    avatarUrl = this?.avatar?.small?.takeIf { it.isNotEmpty() } ?: this?.avatar?.large?.takeIf { it.isNotEmpty() },
    verified = this?.badges?.verified ?: false,
    premium = this?.badges?.premium ?: false,
    business = this?.badges?.business ?: false,
    chatUuid = this?.uuid?.takeIf { it.isNotEmpty() },
    isSelf = this?.is_self ?: false,
)

/**
 * Unspecified and unknown kinds fall to IMAGE, the same as the else branch of toStoryMedia, so
 * mediaType and content stay consistent.
 */
private fun StoryKind.toMediaType(): SegmentMediaType = when (this) {
  StoryKind.STORY_KIND_VIDEO -> SegmentMediaType.VIDEO
  StoryKind.STORY_KIND_TEXT -> SegmentMediaType.TEXT
  else -> SegmentMediaType.IMAGE
}

/**
 * Only the close-friends ring is told apart; every other value maps to REGULAR.
 */
private fun clientapi.stories.v1.StoryRingType.toRingType(): StoryRingType = when (this) {
  clientapi.stories.v1.StoryRingType.STORY_RING_TYPE_CLOSE_FRIENDS -> StoryRingType.CLOSE_FRIENDS
  else -> StoryRingType.REGULAR
}

/**
 * УРЛ кадра: рендишены large → medium → original, затем первый непустой УРЛ.
 */
private fun clientapi.stories.v1.StoryMedia?.imageUrl(): String =
  rendition("large") ?: rendition("medium") ?: rendition("original") ?: firstUrl()

/** Миниатюра: рендишен thumbnail или small; null, если нет ни одного. */
private fun clientapi.stories.v1.StoryMedia?.thumbnailUrl(): String? =
  rendition("thumbnail") ?: rendition("small")

/** Видео — рендишен `main`, иначе первый непустой УРЛ. */
private fun clientapi.stories.v1.StoryMedia?.videoUrl(): String =
  rendition("main") ?: firstUrl()

/**
 * Only the first rendition with the given name is checked. An empty URL counts as absent, so the
 * callers' elvis chains move on to the next name.
 */
private fun clientapi.stories.v1.StoryMedia?.rendition(name: String): String? =
  this?.renditions?.firstOrNull { it.name == name }?.url?.takeIf { it.isNotEmpty() }

/**
 * Returns an empty string when media is null or every rendition URL is empty, so image and video
 * URLs are never null.
 */
private fun clientapi.stories.v1.StoryMedia?.firstUrl(): String =
  this?.renditions?.firstOrNull { r -> r.url.isNotEmpty() }?.url ?: ""

/**
 * A missing timestamp maps to 0L, not to the current time.
 */
private fun Instant?.toEpochMs(): Long = this?.toEpochMilli() ?: 0L

/**
 * Полный reel одного автора → доменный [UserStory].
 * Индекс первого непросмотренного сегмента считается по `seen`; если все просмотрены — размер списка.
 */
internal fun StoryReelResponse.toUserStory(): UserStory {
  val author = author.toStoryAuthor()
  val mapped = segments.map { it.toStorySegment() }
  // The index is counted over the source list, which has the same size as mapped. For example,
  // seen = [true, true, false, true] gives 2, and hasUnseen is true. Three segments that are all
  // seen give 3, and hasUnseen is false. An empty reel gives 0 and false.
  val firstUnseen = segments.indexOfFirst { !it.seen }.let { idx -> if (idx >= 0) idx else mapped.size }
  // A reel with no segments gets default StorySettings(). A first segment without settings allows
  // replies and disallows downloads. The ring type is always REGULAR here, and latestPublishedAtMs
  // is 0 for an empty reel.
  return UserStory(
    author = author,
    segments = mapped,
    firstUnseenIndex = firstUnseen,
    capabilities = StoryCapabilities(author.isSelf),
    // Настройки берутся с первого сегмента.
    settings = segments.firstOrNull()?.toDomainSettings() ?: StorySettings(),
    // hasUnseen — производное от индекса: есть ли реально непросмотренный хвост.
    hasUnseen = firstUnseen < mapped.size,
    ringType = StoryRingType.REGULAR,
    // Время самого свежего сегмента reel'а.
    latestPublishedAtMs = mapped.maxOfOrNull { it.createdAt } ?: 0L,
    pushNotify = viewer_push_state.toPushNotifyState(author),
  )
}

/**
 * Один сегмент + его автор + push-состояние вьювера → минимальный [UserStory].
 * Без автора — заглушка с `author_id` сегмента.
 */
fun SegmentView.toSingleUserStory(
  author: User?,
  pushState: ViewerStoryPushState?,
): UserStory {
  // Without an author, the fallback is built from the segment's author_id and an empty name, with
  // no contact lookup.
  val authorModel = author?.toStoryAuthor() ?: StoryAuthor(author_id, "")
  // hasUnseen is the negated seen flag of this single segment. firstUnseenIndex is not set here.
  return UserStory(
    author = authorModel,
    segments = listOf(toStorySegment()),
    capabilities = StoryCapabilities(authorModel.isSelf),
    settings = toDomainSettings(),
    hasUnseen = !seen,
    pushNotify = pushState.toPushNotifyState(authorModel),
  )
}

/**
 * Push-состояние вьювера для истории автора. Для своей истории, при отсутствии состояния
 * или неизвестном режиме — состояние по умолчанию; иначе MUTE/FAVORITE с флагом `enabled`.
 */
private fun ViewerStoryPushState?.toPushNotifyState(author: StoryAuthor): PushNotifyState {
  // The self check comes first, so your own story always gets the default state, even when a push
  // state is present.
  if (author.isSelf) return PushNotifyState()
  if (this == null) return PushNotifyState()
  // Any mode other than MUTE or FAVORITE returns the default and ignores enabled.
  val control = when (mode) {
    StoryPushControlMode.STORY_PUSH_CONTROL_MODE_MUTE -> StoryPushControl.MUTE
    StoryPushControlMode.STORY_PUSH_CONTROL_MODE_FAVORITE -> StoryPushControl.FAVORITE
    else -> return PushNotifyState()
  }
  // For example, mode FAVORITE with enabled = false gives PushNotifyState(FAVORITE, false).
  return PushNotifyState(control = control, enabled = enabled)
}

/** Настройки сегмента → доменный слой. */
private fun SegmentView.toDomainSettings(): StorySettings = StorySettings(
  allowReplies = settings?.allow_replies ?: true,
  allowDownload = settings?.allow_download ?: false,
)
