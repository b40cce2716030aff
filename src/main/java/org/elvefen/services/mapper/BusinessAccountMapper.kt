package org.elvefen.services.mapper

import org.elvefen.domain.model.BusinessAccount
import org.elvefen.request.models.UserModel

/**
 * The account as a row of the user lists. A profile without a numeric id gets id 0, which the
 * list screens read as "no user" (no follow, profile opened by username).
 */
fun BusinessAccount.toUserModel(): UserModel = UserModel(
    id = profile.numericId ?: 0,
    profileName = profile.profileName,
    username = profile.username,
    isFollowing = profile.isSubscribed,
    avatar = profile.avatar,
    isSelf = profile.isSelf,
    membershipTypes = profile.membershipTypes,
)
