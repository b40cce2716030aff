/*
 * Builds, entirely in code, a full-size cover that stacks a blurred background image, a dark
 * overlay and a centered column with a warning icon, warning text and two full-width buttons.
 * Later children draw over earlier ones, so the column sits on top. The view starts hidden and
 * never changes its own visibility or handles clicks: the caller shows it and attaches listeners
 * to the two public buttons. setBlurImage loads the background through Glide with a blur
 * transformation, or clears it when no URL is given.
 */
package org.elvefen.base.ui.components.post

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton
import kotlin.jvm.JvmOverloads
import org.elvefen.base.ui.AndroidUtilities
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.BlurTransformation

class AdultContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Private so only setBlurImage changes what the background shows.
     */
    private val blurImageView: ImageView
    /**
     * Public so the caller can react to confirmation; nothing in this class sets a listener on it.
     */
    val confirmButton: MaterialButton
    val rejectButton: MaterialButton

    init {
        // Blurred background image
        blurImageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        addView(blurImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Dark overlay
        val overlay = FrameLayout(context).apply {
            setBackgroundColor(Color.parseColor("#CC000000"))
        }
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Content container
        val contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Equal padding on all sides keeps the column away from every edge of the cover.
            setPadding(
                AndroidUtilities.newDp(context, 24.0f),
                AndroidUtilities.newDp(context, 24.0f),
                AndroidUtilities.newDp(context, 24.0f),
                AndroidUtilities.newDp(context, 24.0f)
            )
        }
        addView(contentContainer, LayoutParams(
            LayoutParams.MATCH_PARENT, 
            LayoutParams.WRAP_CONTENT
        ).apply {
            // Centers the column vertically, since its height only wraps its content.
            gravity = Gravity.CENTER
        })

        // Warning icon
        val warningIcon = ImageView(context).apply {
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fluent_warning_24_filled))
            // Tinted white so the icon stands out against the dark overlay.
            setColorFilter(ContextCompat.getColor(context, R.color.white))
        }
        contentContainer.addView(warningIcon, LinearLayout.LayoutParams(
            AndroidUtilities.newDp(context, 64.0f),
            AndroidUtilities.newDp(context, 64.0f)
        ).apply {
            bottomMargin = AndroidUtilities.newDp(context, 16.0f)
            gravity = Gravity.CENTER_HORIZONTAL
        })

        // Warning text
        val warningText = TextView(context).apply {
            text = context.getString(R.string.adult_content_warning)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            textSize = 16.0f
            gravity = Gravity.CENTER
            typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
        }
        contentContainer.addView(warningText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = AndroidUtilities.newDp(context, 24.0f)
        })

        // Confirm button
        confirmButton = MaterialButton(context).apply {
            text = context.getString(R.string.adult_content_confirm)
            setBackgroundColor(ContextCompat.getColor(context, R.color.signal_colorPrimary))
            setTextColor(ContextCompat.getColor(context, R.color.white))
            // Keeps the label in the case the string resource gives it.
            isAllCaps = false
            cornerRadius = AndroidUtilities.newDp(context, 12.0f)
        }
        contentContainer.addView(confirmButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            AndroidUtilities.newDp(context, 48.0f)
        ).apply {
            bottomMargin = AndroidUtilities.newDp(context, 12.0f)
        })

        // Reject button
        rejectButton = MaterialButton(context).apply {
            text = context.getString(R.string.adult_content_reject)
            setBackgroundColor(ContextCompat.getColor(context, R.color.signal_colorSurface3))
            setTextColor(ContextCompat.getColor(context, R.color.signal_colorOnSurface))
            isAllCaps = false
            cornerRadius = AndroidUtilities.newDp(context, 12.0f)
        }
        // No bottom margin, so the column ends at the reject button plus the container padding.
        contentContainer.addView(rejectButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            AndroidUtilities.newDp(context, 48.0f)
        ))

        // Initially hidden
        visibility = GONE
    }

    fun setBlurImage(imageUrl: String?) {
        // A null or empty URL clears the background and starts no load.
        if (imageUrl.isNullOrEmpty()) {
            Glide.with(context).clear(blurImageView)
            blurImageView.setImageDrawable(null)
            return
        }
        
        // Glide binds the request to this ImageView, so a later call replaces an earlier load;
        // DiskCacheStrategy.ALL caches both the source image and the blurred result.
        Glide.with(context)
            .load(imageUrl)
            .transform(BlurTransformation(context, 0.25f, 25.0f))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(blurImageView)
    }
}
