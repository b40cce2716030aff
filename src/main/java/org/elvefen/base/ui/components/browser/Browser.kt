package org.elvefen.base.ui.components.browser

import android.text.Spannable
import android.text.Spanned
import android.util.Patterns
import java.util.regex.Pattern
import org.elvefen.base.ui.components.URLSpanNoUnderline

/** Turns the links of a text into [URLSpanNoUnderline]s; a tap hands the span's url on. */
object Browser {
    private val MENTION: Pattern = Pattern.compile("(?<![\\w@])@[A-Za-z0-9_.]+[A-Za-z0-9_]")
    private val HASHTAG: Pattern = Pattern.compile("(?<![\\w#])#[\\p{L}\\p{N}_]+")
    private val COMMAND: Pattern = Pattern.compile("(?<![\\w/])/[A-Za-z0-9_]+")

    /**
     * Marks web addresses (unless [internalOnly]), @mentions (the url is "@name"), #hashtags (the url
     * is "#tag") and, with [commands], /commands in [text]. With [keepExisting] a range that already
     * holds a link keeps it; with [skipMentions] mentions stay plain text.
     */
    @JvmStatic
    fun addLinks(
        internalOnly: Boolean,
        text: Spannable,
        commands: Boolean,
        keepExisting: Boolean,
        skipMentions: Boolean,
    ) {
        if (!internalOnly) mark(text, Patterns.WEB_URL, keepExisting) { url ->
            if (url.contains("://")) url else "https://$url"
        }
        if (!skipMentions) mark(text, MENTION, keepExisting) { it }
        mark(text, HASHTAG, keepExisting) { it }
        if (commands) mark(text, COMMAND, keepExisting) { it }
    }

    private inline fun mark(text: Spannable, pattern: Pattern, keepExisting: Boolean, url: (String) -> String) {
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            if (keepExisting && text.getSpans(start, end, android.text.style.URLSpan::class.java).isNotEmpty()) continue
            text.setSpan(URLSpanNoUnderline(url(matcher.group())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
