@file:JvmName("StoriesAnalyticsKt")

package org.elvefen.stories_v2.analytics

import org.elvefen.domain.stories.model.StoryAudienceScope

/**
 * The when has no else, so a new scope will not compile until it gets a value here.
 */
fun StoryAudienceScope.analyticsValue(): String = when (this) {
  StoryAudienceScope.PUBLIC -> "public"
  StoryAudienceScope.FOLLOWERS -> "followers"
  StoryAudienceScope.CONTACTS -> "contacts"
  StoryAudienceScope.LIST -> "list"
  StoryAudienceScope.SELECTED -> "selected"
}
