/*
 * Builds reply, reaction and forward interaction messages for a story segment. Each public method
 * goes through base, which fills the fields shared by every kind and returns an unbuilt builder.
 * The caller then adds its own field (body, emoji or nothing) before build. Safe calls pass a null
 * from base straight to the caller.
 */
package org.elvefen.stories_v2.interaction

import java.util.concurrent.TimeUnit
import org.elvefen.data.stories.repository.toInteractionPayload
import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.SegmentMediaType
import org.elvefen.domain.stories.model.StoryAuthor
import org.elvefen.domain.stories.model.StoryMedia
import org.elvefen.domain.stories.model.StorySegment
import org.thoughtcrime.securesms.database.model.databaseprotos.StoryInteraction
import org.thoughtcrime.securesms.database.model.databaseprotos.TextPayload

/**
 * Builds [StoryInteraction] messages. A segment contributes an interaction only
 * once its server id is known; segments without one return null. The expiry is
 * the segment's createdAt plus 24 hours.
 */
object StoryInteractionFactory {

  /**
   * 24 hours is 86,400,000 ms, so a segment created at 1,000 ms expires at 86,401,000 ms.
   */
  private val STORY_TTL_MS = TimeUnit.HOURS.toMillis(24)

  fun reply(segment: StorySegment, author: StoryAuthor, text: String): StoryInteraction? =
      base(segment, author, StoryInteraction.InteractionKind.INTERACTION_KIND_REPLY)
          ?.setBody(text)?.build()

  fun reaction(segment: StorySegment, author: StoryAuthor, emoji: String): StoryInteraction? =
      base(segment, author, StoryInteraction.InteractionKind.INTERACTION_KIND_REACTION)
          ?.setEmoji(emoji)?.build()

  fun forward(segment: StorySegment, author: StoryAuthor): StoryInteraction? =
      base(segment, author, StoryInteraction.InteractionKind.INTERACTION_KIND_FORWARD)
          ?.build()

  private fun base(
    segment: StorySegment,
    author: StoryAuthor,
    kind: StoryInteraction.InteractionKind
  ): StoryInteraction.Builder? {
    val serverId = segment.serverId ?: return null
    val builder = StoryInteraction.newBuilder()
      .setInteractionKind(kind)
      .setStoryKind(segment.mediaType.toStoryKind())
      .setSegmentId(serverId)
      .setAuthorId(author.id)
      .setAuthorName(author.profileName)
      .setExpiresAtUnixMs(segment.createdAt + STORY_TTL_MS)
    // Optional values are set only when present, so absent ones leave the field at its proto
    // default.
    author.avatarUrl?.let { builder.setAuthorAvatar(it) }
    thumbnailUrlOf(segment)?.let { builder.setThumbnailUrl(it) }
    textPayloadOf(segment)?.let { builder.setTextPayload(it) }
    return builder
  }

  /**
   * The when has no else branch, so a new media type fails to compile until it is mapped here.
   */
  private fun SegmentMediaType.toStoryKind(): StoryInteraction.StoryKind = when (this) {
    SegmentMediaType.IMAGE -> StoryInteraction.StoryKind.STORY_KIND_PHOTO
    SegmentMediaType.VIDEO -> StoryInteraction.StoryKind.STORY_KIND_VIDEO
    SegmentMediaType.TEXT -> StoryInteraction.StoryKind.STORY_KIND_TEXT
  }

  /**
   * Only Ready content carries media: an image gives its url, a video gives its poster url, and
   * text media or unready content give null.
   */
  private fun thumbnailUrlOf(segment: StorySegment): String? {
    return when (val media = (segment.content as? SegmentContent.Ready)?.media) {
      is StoryMedia.Image -> media.url
      is StoryMedia.Video -> media.posterUrl
      else -> null
    }
  }

  private fun textPayloadOf(segment: StorySegment): TextPayload? {
    // The plain let still gets null when content is not Ready, since the cast then yields null and
    // the elvis returns.
    val payload = (segment.content as? SegmentContent.Ready)?.media
      .let { it as? StoryMedia.Text }
      ?.payload
      ?: return null
    return payload.toInteractionPayload()
  }
}
