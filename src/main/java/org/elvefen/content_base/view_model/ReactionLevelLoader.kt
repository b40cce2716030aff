/*
 * Returns the level of the profile the repository gives back, or null when that profile is null.
 */
package org.elvefen.content_base.view_model

class ReactionLevelLoader(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(): Int? {
        val profile = model.deps.profileRepository.getMyProfileWithDb()
        return profile?.level
    }
}
