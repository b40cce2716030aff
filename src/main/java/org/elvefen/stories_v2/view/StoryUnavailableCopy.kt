/*
 * Maps each unavailable-story reason to the icon, title and subtitle resources that
 * StoryUnavailableView shows. Each function is a `when` expression with no else branch. A new
 * DeniedReason value will therefore fail to compile until all three functions give it a resource.
 */
package org.elvefen.stories_v2.view

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.elvefen.domain.stories.model.DeniedReason
import org.thoughtcrime.securesms.R

/**
 * Per-[DeniedReason] presentation for the unavailable state: a distinct icon, title and subtitle
 * for each reason.
 */
@DrawableRes
fun storyUnavailableIcon(reason: DeniedReason): Int = when (reason) {
  DeniedReason.PRIVATE -> R.drawable.ic_lock_40
  DeniedReason.BLOCKED -> R.drawable.ic_block_tinted_24
  DeniedReason.EXPIRED -> R.drawable.ic_fluent_clock_48_regular_1
  DeniedReason.EMPTY -> R.drawable.ic_fluent_person_circle_32_filled
}

/**
 * Returns a string resource id, not text, so the caller resolves it in its own context.
 */
@StringRes
fun storyUnavailableTitle(reason: DeniedReason): Int = when (reason) {
  DeniedReason.PRIVATE -> R.string.story_unavailable_private_title
  DeniedReason.BLOCKED -> R.string.story_unavailable_blocked_title
  DeniedReason.EXPIRED -> R.string.story_unavailable_expired_title
  DeniedReason.EMPTY -> R.string.story_unavailable_empty_title
}

@StringRes
fun storyUnavailableSubtitle(reason: DeniedReason): Int = when (reason) {
  DeniedReason.PRIVATE -> R.string.story_unavailable_private_subtitle
  DeniedReason.BLOCKED -> R.string.story_unavailable_blocked_subtitle
  DeniedReason.EXPIRED -> R.string.story_unavailable_expired_subtitle
  DeniedReason.EMPTY -> R.string.story_unavailable_empty_subtitle
}
