/*
 * A list item for one recommended user. removeUser in UserAdapter matches on recommended's userId,
 * and displayName is null when toRecommendationUser finds no usable name.
 */
package org.elvefen.users.model

import org.elvefen.request.models.Recommendations
import org.elvefen.request.models.UserModel
import org.elvefen.users.model.UserViewItem.Companion.RECOMMENDATION_USER

data class RecommendationUser(
    override val viewType: Int = RECOMMENDATION_USER,
    override val user: UserModel? = null,
    val recommended: Recommendations?,
    val displayName: String? = null,
) : UserViewItem
