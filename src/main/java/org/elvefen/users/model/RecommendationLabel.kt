/*
 * Lists the reasons a user is recommended, each pairing a text resource with an icon. Only
 * FOLLOWED_BY sets showFollowedAvatar. fromValue turns a numeric code into one of these entries.
 */
package org.elvefen.users.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.thoughtcrime.securesms.R

enum class RecommendationLabel(
    @param:StringRes val textRes: Int,
    @param:DrawableRes val iconRes: Int,
    val showFollowedAvatar: Boolean = false,
) {
    FROM_CONTACTS(
        textRes = R.string.from_your_contacts,
        iconRes = R.drawable.ic_fluent_person_12_filled,
    ),
    FOLLOWS_YOU(
        textRes = R.string.follows_you,
        iconRes = R.drawable.ic_fluent_person_checkmark_12_filled,
    ),
    FOLLOWED_BY(
        textRes = R.string.followed_by,
        iconRes = R.drawable.ic_fluent_people_12_filled,
        showFollowedAvatar = true,
    ),
    SHARED_VIDEO(
        textRes = R.string.shared_video,
        iconRes = R.drawable.ic_fluent_person_available_12_filled,
    ),
    ;

    companion object {
        /**
         * Codes 0 to 3 map in declaration order. Any other number, or null, gives null, so callers
         * must handle a missing label.
         */
        fun fromValue(value: Int?): RecommendationLabel? = when (value) {
            0 -> FROM_CONTACTS
            1 -> FOLLOWS_YOU
            2 -> FOLLOWED_BY
            3 -> SHARED_VIDEO
            else -> null
        }
    }
}
