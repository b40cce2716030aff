/*
 * Turns HTML into a SpannableString whose links run custom tap handling, and can also blur a whole
 * spannable. Each parsed URL span is swapped for a ClickableSpan over the same range. A tap opens
 * a user profile for the /users path, or sends any other link to an ACTION_VIEW intent.
 */
@file:JvmName("NotificationsAdapterKt")

package org.elvefen.notifications.adapters

import android.content.Context
import android.content.Intent
import android.graphics.BlurMaskFilter
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.MaskFilterSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import org.elvefen.openProfile

fun createClickableHtml(context: Context, html: String): SpannableString {
    val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }

    val spannable = SpannableString(text)

    val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
    for (urlSpan in urlSpans) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = urlSpan.url
                handleUrlActions(context, url)
            }
        }

        spannable.setSpan(clickableSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), 0)
        // Dropping the URLSpan leaves the new ClickableSpan as the only span acting on a tap over
        // that range.
        spannable.removeSpan(urlSpan)
    }

    return spannable
}

private fun handleUrlActions(context: Context, data: String?) {
    val uri = Uri.parse(data)
    Log.e("data", data.toString())

    // The path must equal "/users" exactly, so "/users/" or "/users/5" fall to the else branch.
    when (uri.path) {
        "/users" -> {
            val userId = uri.getQueryParameter("id")
            userId?.toIntOrNull()?.let { id ->
                context.openProfile(id)
            }
        }

        else -> {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data.toString()))
                // Checking for a resolving activity first means an unhandled link is logged
                // instead of started.
                if (intent.resolveActivity(context.packageManager) != null) {
                    ContextCompat.startActivity(context, intent, null)
                } else {
                    Log.e("IntentError", "No application found to handle the URL.")
                }
            } catch (e: IllegalArgumentException) {
                Log.e("IntentError", "Invalid URL: ${e.message}")
            } catch (e: Exception) {
                Log.e("IntentError", "Unexpected error: ${e.message}")
            }
        }
    }
}


// Applies a blur effect over the whole text
fun applyBlurEffectToSpannable(spannable: SpannableString): SpannableString {
    // Uses a radius of 15 with NORMAL blur, adds the span to the passed instance and returns that
    // same instance.
    spannable.setSpan(
        MaskFilterSpan(BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)),
        0, spannable.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return spannable
}
