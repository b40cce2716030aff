/*
 * Maps a ProfileData from the profile API into the local Profile entity, copying every field,
 * counts and flags included, directly.
 */
package org.elvefen.data.local.entity.mappers

import org.elvefen.data.local.entity.Profile
import org.elvefen.profile.models.ProfileData

class ProfileDataToProfileMapper {
    /**
     * Null input returns null instead of throwing, which lets the post mapper pass an absent
     * author straight through.
     */
    fun transform(data: ProfileData?): Profile? {
        return if (data != null) {
            Profile(
                id = data.id,
                profileName = data.profileName,
                username = data.username,
                description = data.description,
                avatar = data.avatar,
                isSelf = data.isSelf,
                isVerified = data.isVerified,
                isSubscribed = data.isSubscribed,
                type = data.type,
                postsCount = data.postsCount,
                followersCount = data.followersCount,
                subscriptionsCount = data.subscriptionsCount
            )
        } else {
            null
        }
    }
}
