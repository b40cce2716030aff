package org.elvefen.super_like.util

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.thoughtcrime.securesms.R

// STANDARD/PREMIUM quantity badges: `< 50` = STANDARD (yellow),
// `>= 50` = PREMIUM (purple).
private const val STANDARD_TIER_QUANTITY_LIMIT = 50

/** Size-30 quantity badge for [count] (yellow STANDARD / purple PREMIUM). */
@DrawableRes
fun superLikeIconForCount(count: Int): Int =
    if (count < STANDARD_TIER_QUANTITY_LIMIT) R.drawable.ic_super_like_yellow_30
    else R.drawable.ic_super_like_purple_30

/** Size-14 quantity badge for [count] (yellow STANDARD / purple PREMIUM). */
@DrawableRes
fun superLikeIcon14SizeForCount(count: Int): Int =
    if (count < STANDARD_TIER_QUANTITY_LIMIT) R.drawable.ic_super_like_yellow_14
    else R.drawable.ic_super_like_purple_14

/** Localized recipient-level label for a level (`5 / 20 / 50 / 100`). */
@StringRes
fun superLikeLevelLabelRes(count: Int): Int = when {
    // Bounds are inclusive: 5 or less (zero and negatives too) is level 5, 6..20 is level 20,
    // 21..50 is level 50, above 50 is level 100. So 50 maps to level 50 while its badge is already
    // purple.
    count <= 5 -> R.string.SuperLike_level_5_label
    count <= 20 -> R.string.SuperLike_level_20_label
    count <= 50 -> R.string.SuperLike_level_50_label
    else -> R.string.SuperLike_level_100_label
}

/** Localized hint for a level (`5 / 20 / 50 / 100`). */
@StringRes
fun superLikeLevelHintRes(count: Int): Int = when {
    // Uses the same inclusive bounds as the label so a count's hint and label always match.
    count <= 5 -> R.string.SuperLike_level_5_hint
    count <= 20 -> R.string.SuperLike_level_20_hint
    count <= 50 -> R.string.SuperLike_level_50_hint
    else -> R.string.SuperLike_level_100_hint
}
