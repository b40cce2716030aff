/*
 * Maps membership data to badge drawables and loads remote or bundled icons into a TextView's
 * start compound-drawable slot. A badge is found in two steps: a size helper turns the requested
 * size into a resource id, and getBadgeDrawable inflates that id through AppCompatResources. The
 * TextView extensions load images with Glide into a custom target. Its callbacks set, replace or
 * clear the start drawable, so a failed or cleared load resets the slot instead of leaving an old
 * icon.
 */
package org.elvefen.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.request.models.MembershipType
import org.thoughtcrime.securesms.R

object ContextUtils {

    private fun Context.getBadgeDrawable(drawableId: Int): Drawable? {
        return AppCompatResources.getDrawable(this, drawableId)
    }

    /**
     * A null type counts as 0 and gives no badge. Codes 1 to 3 pick the sized premium, standard
     * business and official sets. Codes 4 and 5 always get the 24-size business badge, whatever
     * size is asked for. Any other code returns null.
     */
    fun Context.getUserBadge(type: Int?, size: Int = 20): Drawable? {
        return when (type ?: 0) {
            0 -> null // None
            1 -> getPremiumBadgeDrawable(size)?.let { getBadgeDrawable(it) }
            2 -> getBusinessStandardBadgeDrawable(size)?.let { getBadgeDrawable(it) }
            3 -> getOfficialBadgeDrawable(size)?.let { getBadgeDrawable(it) }
            4, 5 -> getBadgeDrawable(R.drawable.ic_business_badge_24)
            else -> null
        }
    }

    fun Context.getUserBadge(types: List<MembershipType>?, size: Int = 20): Drawable? {
        if (types.isNullOrEmpty()) return null

        // Branches are tried top to bottom and the first match wins. Business without verified
        // gets the standard business badge, business with verified gets the verified business
        // badge, premium without verified gets the premium badge, and verified alone gets the
        // official badge. Example: a list that is premium and verified but not business skips the
        // premium branch and gets the official badge.
        return when {
            types.isBusiness() && !types.isVerified() ->
                getBusinessStandardBadgeDrawable(size)?.let { getBadgeDrawable(it) }

            types.isBusiness() && types.isVerified() ->
                getBusinessVerifiedBadgeDrawable(size).let { getBadgeDrawable(it) }

            types.isBusiness() && types.isPremium() ->
                getBusinessStandardBadgeDrawable(size)?.let { getBadgeDrawable(it) }

            types.isPremium() && !types.isVerified() ->
                getPremiumBadgeDrawable(size)?.let { getBadgeDrawable(it) }

            types.isVerified() ->
                getOfficialBadgeDrawable(size)?.let { getBadgeDrawable(it) }

            else -> null
        }
    }

    /**
     * Sizes 14, 16, 20 and 24 have their own resources, and any other size, smaller or larger,
     * falls back to the 28 variant. The next two helpers follow the same rule.
     */
    private fun getPremiumBadgeDrawable(size: Int): Int {
        return when (size) {
            14 -> R.drawable.ic_gold_badge_14
            16 -> R.drawable.ic_gold_16
            20 -> R.drawable.ic_gold_badge_20
            24 -> R.drawable.ic_gold_24
            else -> R.drawable.ic_gold_28
        }
    }

    private fun getOfficialBadgeDrawable(size: Int): Int {
        return when (size) {
            14 -> R.drawable.ic_official_14
            16 -> R.drawable.ic_official_16
            20 -> R.drawable.ic_official_20
            24 -> R.drawable.ic_official_24
            else -> R.drawable.ic_official_28
        }
    }

    private fun getBusinessStandardBadgeDrawable(size: Int): Int {
        return when (size) {
            14 -> R.drawable.ic_business_badge_14
            16 -> R.drawable.ic_business_badge_16
            20 -> R.drawable.ic_business_badge_20_grey
            24 -> R.drawable.ic_business_badge_24_grey
            else -> R.drawable.ic_business_badge_28_grey
        }
    }

    /**
     * Only 20 and 24 have their own resources here, so 14 or 16 fall back to the 28 variant.
     */
    private fun getBusinessVerifiedBadgeDrawable(size: Int): Int {
        return when (size) {
            20 -> R.drawable.ic_business_badge_20
            24 -> R.drawable.ic_business_badge_24
            else -> R.drawable.ic_business_badge_28
        }
    }

    fun TextView.setLevelIcon(
        url: String?,
        sizeDp: Int = 18
    ) {
        // With no URL, this cancels any pending Glide load for this view and empties every
        // compound slot. Otherwise it loads the image into a square of sizeDp converted to pixels.
        if (url.isNullOrEmpty()) {
            Glide.with(this).clear(this)
            setCompoundDrawablesRelative(null, null, null, null)
            return
        }

        val density = resources.displayMetrics.density
        // The conversion truncates: 18 dp at density 2.75 is 49.5, giving 49 px.
        val sizePx = (sizeDp * density).toInt()

        Glide.with(this)
            .load(url)
            .override(sizePx, sizePx)
            .into(object : CustomViewTarget<TextView, Drawable>(this) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    // Relative compound drawables are drawn with their own bounds, so the bounds
                    // must be set before the drawable is placed.
                    resource.setBounds(0, 0, sizePx, sizePx)
                    view.setCompoundDrawablesRelative(resource, null, null, null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    view.setCompoundDrawablesRelative(null, null, null, null)
                }

                // Glide calls this when it releases the image. The slot is emptied so the view
                // stops drawing a released drawable.
                override fun onResourceCleared(placeholder: Drawable?) {
                    view.setCompoundDrawablesRelative(null, null, null, null)
                }
            })
    }

    /** Load a remote icon into the leading (start) compound-drawable slot, or fall back to a
     *  bundled drawable. */
    fun TextView.setLeadingIconUrl(
        url: String?,
        sizeDp: Int = 18,
        @DrawableRes fallbackRes: Int? = null
    ) {
        // A missing URL goes straight to the fallback without starting a Glide load.
        if (url.isNullOrEmpty()) {
            applyLeadingIcon(fallbackRes)
            return
        }
        val sizePx = (sizeDp * resources.displayMetrics.density).toInt()
        Glide.with(this)
            .load(url)
            .override(sizePx, sizePx)
            .into(object : CustomViewTarget<TextView, Drawable>(this) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    resource.setBounds(0, 0, sizePx, sizePx)
                    view.setCompoundDrawablesRelative(resource, null, null, null)
                }

                // Failures and clears both fall back to the bundled drawable, or empty the slot
                // when no fallback is given.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    view.applyLeadingIcon(fallbackRes)
                }

                override fun onResourceCleared(placeholder: Drawable?) {
                    view.applyLeadingIcon(fallbackRes)
                }
            })
    }

    private fun TextView.applyLeadingIcon(@DrawableRes res: Int?) {
        // A resource id goes through the intrinsic-bounds variant, which sizes it from the
        // drawable itself, so sizeDp does not apply to the fallback.
        if (res != null)
            setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0)
        else
            setCompoundDrawablesRelative(null, null, null, null)
    }

    /** Shows a "top supporter" chip with a crown tinted in the level's tier colour for level 5
     *  and above; hidden otherwise. */
    fun TextView.setTopSupporterBadge(level: Int?) {
        // A null level or one below 5 hides the chip with GONE, so it takes no layout space.
        if (level == null || level < 5) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        val color = levelTierColor(level)
        setText(R.string.SuperLike_top_supporter)
        setTextColor(color)
        val dp = (12 * resources.displayMetrics.density).toInt()
        // mutate() gives this drawable its own state, so the tint does not change the crown drawn
        // elsewhere from the same resource.
        val crown = AppCompatResources.getDrawable(context, R.drawable.ic_top_supporter_crown)?.mutate()
            ?.apply {
                setTint(color)
                setBounds(0, 0, dp, dp)
            }
        setCompoundDrawablesRelative(crown, null, null, null)
        // Tints the view's existing background with the tier colour at alpha 34 of 255, about 13%
        // opacity.
        setBackgroundTintList(
            android.content.res.ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 34))
        )
    }
}
