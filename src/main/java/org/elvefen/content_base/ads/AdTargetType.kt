/*
 * Maps numeric ad target ids to target kinds, each with a string resource for its action label;
 * fromId returns null for any unknown id.
 */
package org.elvefen.content_base.ads

import androidx.annotation.StringRes
import org.thoughtcrime.securesms.R

enum class AdTargetType(val id: Int, @StringRes val labelRes: Int) {
    OPEN_PROFILE(1, R.string.open_profile),
    MORE_FOLLOWERS(2, R.string.follow),
    SEND_MESSAGE(3, R.string.write),
    CALL_MOBILE(4, R.string.call),
    APP_PROMOTION(5, R.string.install),
    PROMOTION(6, R.string.buy),
    EXTERNAL_URL(7, R.string.learn_more)
    ;

    companion object {
        fun fromId(id: Int): AdTargetType? = entries.find { it.id == id }
    }
}
