/*
 * Reduces a nullable list of membership types and an account key to a flat analytics record,
 * folding the premium, business and verified flags into one label.
 */
package org.elvefen.stories_v2.analytics

import org.elvefen.request.models.MembershipType

data class StoryAnalyticsSnapshot(
    val membership: String,
    val hasAccess: Boolean?,
    val accountKey: String?,
) {
    companion object {
        fun from(types: List<MembershipType>?, accountKey: String?): StoryAnalyticsSnapshot {
            val membership = listOfNotNull(
                "premium".takeIf { types?.contains(MembershipType.PREMIUM) == true },
                "business".takeIf { types?.contains(MembershipType.BUSINESS) == true },
                "verified".takeIf { types?.contains(MembershipType.VERIFIED) == true },
            )
            // A null list gives "unknown" and null access, and a list without any of the three
            // flags gives "none" and false; for example, PREMIUM and VERIFIED give "multiple" and
            // true.
            return StoryAnalyticsSnapshot(
                membership = when {
                    types == null -> "unknown"
                    membership.isEmpty() -> "none"
                    membership.size > 1 -> "multiple"
                    else -> membership.single()
                },
                hasAccess = if (types != null) membership.isNotEmpty() else null,
                accountKey = accountKey,
            )
        }
    }
}
