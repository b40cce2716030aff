/*
 * One person's display data; subtitle and avatar URL may each be null.
 */
package org.elvefen.stories_v2.settings.people

data class StoryPersonUi(
    val id: String,
    val name: String,
    val subtitle: String?,
    val avatarUrl: String?,
)
