/*
 * Turns server-supplied HTML into a Compose AnnotatedString and shows it as tappable text.
 * authV2HtmlToAnnotatedString parses the HTML with HtmlCompat, trims leading and trailing
 * whitespace, and puts a bullet prefix before each list item. It then moves every supported span
 * onto the rebuilt text and adds the matching style. Links that pass toSafeWebUrl are coloured,
 * underlined and tagged with their URL. On a tap, the composable reads that tag at the tapped
 * offset and opens the URL through CommunicationActions.
 */
package org.elvefen.authv2.ui

import android.net.Uri
import android.text.style.BulletSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.core.text.HtmlCompat

import org.thoughtcrime.securesms.util.CommunicationActions

/**
 * Two characters long; translatedOffset shifts span offsets by this length for each prefix
 * inserted before them.
 */
private const val BULLET_PREFIX = "\u2022 "

/**
 * Written by addStringAnnotation and read by the click handler, so both sides must use this same
 * value.
 */
private const val HTML_LINK_TAG = "auth-v2-server-html-link"

@Composable
fun AuthV2ServerHtmlText(
  html: String,
  color: Color,
  linkColor: Color,
  fontSize: TextUnit,
  lineHeight: TextUnit,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  // Parsing reruns only when html or linkColor changes; text colour and sizes go through the
  // TextStyle instead.
  val annotatedString = remember(html, linkColor) { authV2HtmlToAnnotatedString(html, linkColor) }
  val style = TextStyle(color = color, fontSize = fontSize, lineHeight = lineHeight)

  // Taps outside any link annotation do nothing; where annotations overlap, only the first one
  // found opens.
  ClickableText(
    text = annotatedString,
    modifier = modifier,
    style = style,
    onClick = { offset ->
      annotatedString.getStringAnnotations(HTML_LINK_TAG, offset, offset).firstOrNull()?.item?.let { url ->
        CommunicationActions.openBrowserLink(context, url)
      }
    },
  )
}

fun authV2HtmlToAnnotatedString(html: String, linkColor: Color): AnnotatedString {
  val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
  if (spanned.isEmpty()) {
    return AnnotatedString("")
  }

  val text = spanned.toString()
  // Text that is empty or all whitespace yields an empty result. Otherwise start is the first
  // non-whitespace index.
  val start = text.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: return AnnotatedString("")
  val endInclusive = text.indexOfLast { !it.isWhitespace() }
  // End is exclusive. For example, "  ab \n" gives start 2, endInclusive 3 and end 4.
  val end = endInclusive + 1
  // Offsets are clamped into the trimmed range and deduplicated, so two bullet spans starting at
  // the same index add only one prefix.
  val bulletOffsets = spanned.getSpans(start, end, BulletSpan::class.java)
      .map { spanned.getSpanStart(it).coerceIn(start, end) }
      .distinct()
      .sorted()

  val trimmedText = buildString {
    var sourceIndex = start
    while (sourceIndex < end) {
      // The prefix goes before the character at a bullet offset, so the item text follows the
      // bullet.
      if (bulletOffsets.contains(sourceIndex)) {
        append(BULLET_PREFIX)
      }
      append(text[sourceIndex])
      sourceIndex += 1
    }
  }

  // Maps an offset in the source text to the trimmed text with bullet prefixes inserted.
  fun translatedOffset(sourceOffset: Int): Int {
    val clampedOffset = sourceOffset.coerceIn(start, end)
    // Uses <=, so a span starting at a bullet offset begins after the prefix. For example, with
    // start 2 and bullets at 2 and 5, offset 5 maps to (5-2)+2*2 = 7.
    val bulletPrefixesBefore = bulletOffsets.count { it <= clampedOffset }
    return (clampedOffset - start) + (bulletPrefixesBefore * BULLET_PREFIX.length)
  }

  return buildAnnotatedString {
    append(trimmedText)

    // Spans reaching past the trimmed bounds are clamped to them before translation.
    for (span in spanned.getSpans(start, end, Any::class.java)) {
      val originalStart = spanned.getSpanStart(span).coerceAtLeast(start)
      val originalEnd = spanned.getSpanEnd(span).coerceAtMost(end)
      val spanStart = translatedOffset(originalStart)
      val spanEnd = translatedOffset(originalEnd)
      // Skips spans that lie wholly inside the trimmed-off whitespace.
      if (spanStart >= spanEnd) {
        continue
      }

      // Span types not listed, BulletSpan included, add no style.
      when (span) {
        is StyleSpan -> addStyle(span.toComposeStyle(), spanStart, spanEnd)
        is UnderlineSpan -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), spanStart, spanEnd)
        is StrikethroughSpan -> addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), spanStart, spanEnd)
        is SuperscriptSpan -> addStyle(SpanStyle(baselineShift = BaselineShift.Superscript), spanStart, spanEnd)
        is SubscriptSpan -> addStyle(SpanStyle(baselineShift = BaselineShift.Subscript), spanStart, spanEnd)
        is URLSpan -> {
          // A rejected URL skips the span entirely, so the text shows as plain, without colour or
          // annotation.
          val safeUrl = span.url.toSafeWebUrl() ?: continue
          addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), spanStart, spanEnd)
          addStringAnnotation(tag = HTML_LINK_TAG, annotation = safeUrl, start = spanStart, end = spanEnd)
        }
      }
    }
  }
}

/**
 * Style is a bit mask, so BOLD_ITALIC sets both fields. A null field leaves the base style's value
 * in place.
 */
private fun StyleSpan.toComposeStyle(): SpanStyle {
  return SpanStyle(
    fontWeight = if (style and android.graphics.Typeface.BOLD != 0) FontWeight.Bold else null,
    fontStyle = if (style and android.graphics.Typeface.ITALIC != 0) FontStyle.Italic else null,
  )
}

// Only http(s) links with a non-blank host are allowed.
private fun String.toSafeWebUrl(): String? {
  // A relative string such as "/path" parses with a null scheme and is rejected on the next line.
  val uri = runCatching { Uri.parse(this) }.getOrNull() ?: return null
  val scheme = uri.scheme ?: return null
  val host = uri.host ?: return null
  if (!scheme.equals("https", ignoreCase = true) && !scheme.equals("http", ignoreCase = true)) {
    return null
  }
  if (host.isBlank()) {
    return null
  }
  // Returns the input unchanged, not a normalised form of it.
  return this
}
