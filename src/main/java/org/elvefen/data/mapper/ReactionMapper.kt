/*
 * Maps generated client API reaction messages to domain models, covering single reactions and
 * pages of post reactors with their paging cursor. Missing user data turns into empty strings or
 * false flags, and empty avatar URLs turn into null.
 */
package org.elvefen.data.mapper

import clientapi.common.v1.User
import clientapi.reactions.v1.PostReaction
import clientapi.reactions.v1.PostReactionsResponse
import org.elvefen.domain.model.PostReactor
import org.elvefen.domain.model.PostReactorsPage
import org.elvefen.domain.model.Reaction
import org.elvefen.domain.model.ReactionUser

internal fun clientapi.reactions.v1.Reaction.toReaction(): Reaction = Reaction(key = key, emoji = emoji, isDefault = is_default)

internal fun PostReactionsResponse.toReactorsPage(): PostReactorsPage = PostReactorsPage(
    items = reactions.map { it.toReactor() },
    cursor = cursor.ifEmpty { null },
)

private fun PostReaction.toReactor(): PostReactor = PostReactor(user = user.toReactionUser(), reactionKey = reaction)

/**
 * A null user still gives a ReactionUser: id, username and name are empty and all three badges are
 * false.
 */
private fun User?.toReactionUser(): ReactionUser = ReactionUser(
    id = this?.id.orEmpty(),
    username = this?.username.orEmpty(),
    name = this?.name.orEmpty(),
    avatarSmall = this?.avatar?.small?.takeIf { it.isNotEmpty() },
    avatarLarge = this?.avatar?.large?.takeIf { it.isNotEmpty() },
    avatarBlur = this?.avatar?.blur?.takeIf { it.isNotEmpty() },
    verified = this?.badges?.verified ?: false,
    premium = this?.badges?.premium ?: false,
    business = this?.badges?.business ?: false,
)
