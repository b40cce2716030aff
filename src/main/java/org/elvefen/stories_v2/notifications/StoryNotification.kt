package org.elvefen.stories_v2.notifications

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import org.elvefen.openStoriesViewer
import org.elvefen.request.models.NotificationData
import org.elvefen.stories_v2.StoryLaunchSource
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.recipients.ContactNameLookup

/**
 * Content and deep-link handling for inbound story notifications. Every kind
 * deep-links into the stories viewer.
 */
object StoryNotification {

  const val CHANNEL_ID = "link.notify.stories"

  /** Path of a story deep link. */
  const val DEEPLINK_PATH = "/openstory"

  private const val PARAM_SUBTYPE = "subtype"
  private const val PARAM_AUTHOR = "author_id"
  private const val PARAM_STORY = "story_id"
  private const val PARAM_ACTOR = "actor_id"

  /**
   * Title/body mapping for a story notification. Returns `(title, body)`, or
   * null for an unknown subtype.
   */
  fun titleBody(context: Context, data: NotificationData): Pair<String, String>? {
    // A null or unrecognised subtype returns null before any string resource is read.
    return when (StorySubtype.from(data.subtype) ?: return null) {
      StorySubtype.POSTED -> personTitle(
        context, data.authorUuid, data.profileName,
        actionRes = R.string.notify_story_posted_action,
        fallbackTitleRes = R.string.notify_story_posted_title,
        fallbackBodyRes = R.string.notify_story_posted_body
      )
      // LIKED looks up the actor rather than the author, but still falls back to data.profileName.
      StorySubtype.LIKED -> personTitle(
        context, data.actorUuid, data.profileName,
        actionRes = R.string.notify_story_liked_action,
        fallbackTitleRes = R.string.notify_story_liked_title,
        fallbackBodyRes = R.string.notify_story_liked_body
      )
      StorySubtype.LIVE -> context.getString(R.string.notify_story_live_title) to
        context.getString(R.string.notify_story_live_body)
      StorySubtype.REJECTED -> context.getString(R.string.notify_story_rejected_title) to
        context.getString(R.string.notify_story_rejected_body)
      StorySubtype.FAILED -> context.getString(R.string.notify_story_failed_title) to
        context.getString(R.string.notify_story_failed_body)
    }
  }

  /**
   * Uses the system contact name for [uuid], or else the trimmed, non-empty
   * [profileName], as the title with [actionRes] as the body. Without a name,
   * falls back to [fallbackTitleRes] and [fallbackBodyRes].
   */
  private fun personTitle(
    context: Context,
    uuid: String?,
    profileName: String?,
    @StringRes actionRes: Int,
    @StringRes fallbackTitleRes: Int,
    @StringRes fallbackBodyRes: Int
  ): Pair<String, String> {
    // A system contact name wins over the profile name. A blank profile such as "  " trims to
    // empty and leads to the fallback title and body.
    val name = ContactNameLookup.systemContactName(uuid)
      ?: profileName?.trim()?.ifEmpty { null }
    return if (name != null) {
      name to context.getString(actionRes)
    } else {
      context.getString(fallbackTitleRes) to context.getString(fallbackBodyRes)
    }
  }

  /** Build the deep link a story notification carries. */
  fun buildDeepLink(data: NotificationData): Uri = Uri.Builder()
    .scheme("https")
    .authority("app.example")
    .path(DEEPLINK_PATH)
    .appendQueryParameter(PARAM_SUBTYPE, data.subtype.orEmpty())
    .appendQueryParameter(PARAM_AUTHOR, data.authorId.orEmpty())
    .appendQueryParameter(PARAM_STORY, data.storyId.orEmpty())
    .appendQueryParameter(PARAM_ACTOR, data.actorId.orEmpty())
    .build()

  /** Open the story described by an inbound deep link [uri] from [activity]. */
  fun route(activity: FragmentActivity, uri: Uri) {
    // Only the subtype and story id are read here. The author_id and actor_id parameters in the
    // link are ignored.
    openStory(activity, uri.getQueryParameter(PARAM_SUBTYPE), uri.getQueryParameter(PARAM_STORY))
  }

  fun openStory(context: Context, subtype: String?, storyId: String?) {
    // A blank story id is treated the same as a missing one, so no scroll anchor is used.
    val anchor = storyId?.takeIf { it.isNotBlank() }
    // This when covers every enum value plus null, so adding a subtype forces a new branch here.
    val source = when (StorySubtype.from(subtype)) {
      StorySubtype.LIVE -> StoryLaunchSource.FromSelf(segmentId = anchor)
      StorySubtype.LIKED -> StoryLaunchSource.FromSelf(segmentId = anchor, showViewers = true)
      // Rejected and failed stories open the user's own stories without scrolling, even when a
      // story id is given.
      StorySubtype.REJECTED, StorySubtype.FAILED -> StoryLaunchSource.FromSelf()
      // POSTED and unrecognised subtypes open the story as a reply target when an id exists, and
      // otherwise open the user's own stories.
      StorySubtype.POSTED, null -> anchor?.let { StoryLaunchSource.FromStoryReply(it) }
        ?: StoryLaunchSource.FromSelf()
    }

    context.openStoriesViewer(source)
  }
}
