/*
 * Lists the scopes a story's audience can take.
 */
package org.elvefen.domain.stories.model

enum class StoryAudienceScope { FOLLOWERS, PUBLIC, CONTACTS, LIST, SELECTED }
