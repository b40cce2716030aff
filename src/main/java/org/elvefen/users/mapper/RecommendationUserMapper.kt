/*
 * Builds a RecommendationUser, taking as its display name the first usable value among the system
 * contact name, the profile name and the username.
 */
package org.elvefen.users.mapper

import org.elvefen.request.models.Recommendations
import org.elvefen.users.model.RecommendationUser

fun Recommendations.toRecommendationUser(systemContactName: String?): RecommendationUser =
    RecommendationUser(
        recommended = this,
        displayName = normalizedName(systemContactName)
            ?: normalizedName(profileName)
            ?: normalizedName(username),
    )

/**
 * Trims the value and treats a blank one as missing, so "  " moves on to the next source.
 */
private fun normalizedName(name: String?): String? =
    name?.trim()?.takeIf { it.isNotEmpty() }
