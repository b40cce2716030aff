/*
 * Provides the shared Jetpack Compose scaffolding for the auth screens. AuthAdaptiveScreen and
 * AuthAdaptiveLazyScreen stack an optional header, a weighted body and an optional footer over
 * AuthReferenceBackground, and cap each part at AUTH_V2_MAX_CONTENT_WIDTH, centered. AuthPage
 * fills that scaffold with a title, a subtitle and caller content, and can move its footer into
 * the scrolling body while the keyboard is open. Most pieces read their palette from authV2Colors,
 * which rebuilds light or dark values from LinkTheme.colors.isDark on every call. Smaller widgets
 * share that palette, and authBringIntoViewOnFocus keeps a focused field visible above the
 * keyboard.
 */
package org.elvefen.authv2.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.ui.compose.theme.LinkTheme
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.CommunicationActions
import kotlin.math.max

/**
 * Width cap for the header, body and footer columns. On wider screens each column stops at 560 dp
 * and is centered by its full-width outer Box.
 */
internal val AUTH_V2_MAX_CONTENT_WIDTH = 560.dp
/**
 * The glow is drawn only inside a band of this fixed height at the top of the background, so
 * content below it sits on the plain background color.
 */
private val AUTH_BACKGROUND_GLOW_HEIGHT = 340.dp
/**
 * Tag for the legal link annotations. The click handler looks up only annotations with this tag,
 * so it ignores spans added under any other tag.
 */
private const val LEGAL_LINK_TAG = "auth-v2-legal-link"
/**
 * Vertical glow center as a fraction of the band height: in dark mode, 0.04 × 340 dp puts it about
 * 13.6 dp from the top.
 */
private const val DARK_GLOW_CENTER_Y_FRACTION = 0.04f
/**
 * In light mode, 0.08 × 340 dp puts the glow center about 27.2 dp from the top.
 */
private const val LIGHT_GLOW_CENTER_Y_FRACTION = 0.08f

/**
 * Titled auth page. The back-button header exists only when onBack is non-null. bottomContent is
 * the pinned footer unless hideFooterWhenImeVisible is set and the keyboard is showing; in that
 * case it is composed after content inside the scrolling body. The opt-in is required for
 * WindowInsets.isImeVisible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AuthPage(
  title: String,
  subtitle: String,
  onBack: (() -> Unit)?,
  hideFooterWhenImeVisible: Boolean = false,
  bottomContent: @Composable ColumnScope.() -> Unit,
  content: @Composable ColumnScope.() -> Unit
) {
  val colors = authV2Colors()
  // While the keyboard is open, the footer is shown inside the scrolling body instead of below it.
  val ime = hideFooterWhenImeVisible && WindowInsets.isImeVisible
  // A null header makes AuthAdaptiveScreen skip the header Box entirely rather than reserve space
  // for it.
  AuthAdaptiveScreen(
    header = if (onBack != null) {
      { AuthV2BackButton(onBack) }
    } else {
      null
    },
    bodyPadding = PaddingValues(
      start = 24.dp,
      top = if (onBack == null && !ime) 56.dp else 0.dp,
      end = 24.dp
    ),
    footer = if (ime) null else bottomContent,
    footerPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
    footerVerticalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    Text(
      text = title,
      color = colors.textPrimary,
      style = MaterialTheme.typography.headlineMedium,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(10.dp))
    Text(
      text = subtitle,
      color = colors.textSecondary,
      style = MaterialTheme.typography.bodyLarge,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(28.dp))
    content()
    // Uses the same 10 dp spacing as footerVerticalArrangement, so the buttons keep their gaps
    // when they move into the body.
    if (ime) {
      Spacer(Modifier.height(24.dp))
      Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxWidth(),
        content = bottomContent
      )
      Spacer(Modifier.height(20.dp))
    }
  }
}

/**
 * Stacks the header, body and footer in one column padded for the safe-drawing and IME insets, so
 * the footer is lifted with the keyboard instead of being covered. The body takes all remaining
 * height through weight(1f) and scrolls once its content is taller than that space.
 */
@Composable
internal fun AuthAdaptiveScreen(
  modifier: Modifier = Modifier,
  bodyPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
  footerPadding: PaddingValues = PaddingValues(
    horizontal = 24.dp,
    vertical = 16.dp
  ),
  bodyVerticalArrangement: Arrangement.Vertical = Arrangement.Top,
  bodyHorizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
  footerVerticalArrangement: Arrangement.Vertical = Arrangement.Top,
  header: (@Composable () -> Unit)? = null,
  footer: (@Composable ColumnScope.() -> Unit)? = null,
  body: @Composable ColumnScope.() -> Unit,
) {
  AuthReferenceBackground(modifier = modifier.fillMaxSize()) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .imePadding(),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.Top
    ) {
      header?.let { headerContent ->
        Box(
          modifier = Modifier.fillMaxWidth(),
          contentAlignment = Alignment.Center
        ) {
          Box(
            modifier = Modifier
              .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
              .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
          ) {
            headerContent()
          }
        }
      }
      // BoxWithConstraints exposes maxHeight, the space left after the header and footer are
      // measured. The body column uses it as its minimum height.
      BoxWithConstraints(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f),
        contentAlignment = Alignment.TopCenter
      ) {
        Column(
          modifier = Modifier
            .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(bodyPadding),
          verticalArrangement = bodyVerticalArrangement,
          horizontalAlignment = bodyHorizontalAlignment,
          content = body
        )
      }
      // The footer lies outside the scroll container, so it stays pinned below the body however
      // far the body scrolls.
      footer?.let { footerContent ->
        Box(
          modifier = Modifier.fillMaxWidth(),
          contentAlignment = Alignment.Center
        ) {
          Column(
            modifier = Modifier
              .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
              .fillMaxWidth()
              .padding(footerPadding),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = footerVerticalArrangement,
            content = footerContent
          )
        }
      }
    }
  }
}

/**
 * Lazy variant of AuthAdaptiveScreen with the same header and footer layout. The body is a
 * LazyColumn filling the weighted Box, so no minimum height is needed. The footer arrangement is
 * always Top here.
 */
@Composable
internal fun AuthAdaptiveLazyScreen(
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(
    horizontal = 24.dp,
    vertical = 16.dp
  ),
  footerPadding: PaddingValues = PaddingValues(
    horizontal = 24.dp,
    vertical = 16.dp
  ),
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
  header: (@Composable () -> Unit)? = null,
  footer: (@Composable ColumnScope.() -> Unit)? = null,
  content: LazyListScope.() -> Unit,
) {
  AuthReferenceBackground(modifier = modifier.fillMaxSize()) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .imePadding(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      header?.let { headerContent ->
        Box(
          modifier = Modifier.fillMaxWidth(),
          contentAlignment = Alignment.Center
        ) {
          Box(
            modifier = Modifier
              .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
              .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
          ) {
            headerContent()
          }
        }
      }
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f),
        contentAlignment = Alignment.TopCenter
      ) {
        LazyColumn(
          modifier = Modifier
            .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
            .fillMaxSize(),
          contentPadding = contentPadding,
          verticalArrangement = verticalArrangement,
          horizontalAlignment = horizontalAlignment,
          content = content
        )
      }
      footer?.let { footerContent ->
        Box(
          modifier = Modifier.fillMaxWidth(),
          contentAlignment = Alignment.Center
        ) {
          Column(
            modifier = Modifier
              .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
              .fillMaxWidth()
              .padding(footerPadding),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            content = footerContent
          )
        }
      }
    }
  }
}

/**
 * Fills the area with the background color and draws a radial glow in the top band. Content is
 * composed last in the same Box, so it draws on top of the glow.
 */
@Composable
internal fun AuthReferenceBackground(
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit
) {
  val colors = authV2Colors()
  val isDark = LinkTheme.colors.isDark
  Box(
    modifier = modifier.background(colors.background)
  ) {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(AUTH_BACKGROUND_GLOW_HEIGHT)
        .drawWithCache {
          val brush = Brush.radialGradient(
            colorStops = if (isDark) {
              // Dark stops: full glow at the center, down to 4% alpha by 42% of the radius,
              // transparent at 68%. Light mode fades straight to transparent by 62%.
              arrayOf(
                0f to colors.backgroundGlow,
                0.42f to colors.backgroundGlow.copy(alpha = 0.04f),
                0.68f to colors.backgroundGlow.copy(alpha = 0f)
              )
            } else {
              arrayOf(
                0f to colors.backgroundGlow,
                0.62f to colors.backgroundGlow.copy(alpha = 0f)
              )
            },
            center = Offset(
              x = size.width / 2f,
              y = size.height * if (isDark) DARK_GLOW_CENTER_Y_FRACTION else LIGHT_GLOW_CENTER_Y_FRACTION
            ),
            radius = max(size.width, size.height).coerceAtLeast(1f)
          )
          onDrawBehind {
            drawRect(brush = brush)
          }
        }
    )
    content()
  }
}

/**
 * Row with an icon inside a 48 dp circle filled with primary at 10% alpha, followed by a title and
 * subtitle. The text column takes weight(1f), so long text wraps instead of pushing past the row.
 */
@Composable
internal fun AuthFeatureRow(
  @DrawableRes icon: Int,
  title: String,
  subtitle: String
) {
  val colors = authV2Colors()
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Box(
      modifier = Modifier
        .size(48.dp)
        .clip(CircleShape)
        .background(colors.primary.copy(alpha = 0.10f)),
      contentAlignment = Alignment.Center
    ) {
      // With contentDescription null the icon is not announced on its own; the title and subtitle
      // Text carry the meaning.
      Icon(
        painter = painterResource(icon),
        contentDescription = null,
        tint = colors.primary,
        modifier = Modifier.size(24.dp)
      )
    }
    Spacer(Modifier.size(16.dp))
    Column(
      modifier = Modifier.weight(1f),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.Top
    ) {
      Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
      Spacer(Modifier.height(3.dp))
      Text(
        subtitle,
        color = colors.textSecondary,
        style = MaterialTheme.typography.bodyMedium
      )
    }
  }
}

/**
 * Shows the localized agreement sentence and makes the terms and privacy phrases inside it open
 * their URLs in the browser.
 */
@Composable
internal fun AuthLegalAgreement(
  modifier: Modifier = Modifier,
  fontSize: TextUnit = 13.sp,
  lineHeight: TextUnit = 19.sp
) {
  val context = LocalContext.current
  val colors = authV2Colors()
  val fullText = stringResource(R.string.auth_v2_welcome_subtitle)
  val termsText = stringResource(R.string.auth_v2_terms_link)
  val privacyText = stringResource(R.string.auth_v2_privacy_link)
  val termsUrl = stringResource(R.string.auth_v2_terms_url)
  val privacyUrl = stringResource(R.string.terms_and_privacy_policy_url)
  // colors.primary is a key, so switching theme rebuilds the spans in the new link color.
  val annotatedText = remember(fullText, termsText, privacyText, termsUrl, privacyUrl, colors.primary) {
    buildAnnotatedString {
      append(fullText)
      listOf(termsText to termsUrl, privacyText to privacyUrl).forEach { (linkText, url) ->
        val start = fullText.indexOf(linkText)
        if (start >= 0) {
          addStyle(SpanStyle(color = colors.primary), start, start + linkText.length)
          addStringAnnotation(LEGAL_LINK_TAG, url, start, start + linkText.length)
        }
      }
    }
  }

  ClickableText(
    text = annotatedText,
    style = TextStyle(
      color = colors.textSecondary,
      fontSize = fontSize,
      textAlign = TextAlign.Center,
      lineHeight = lineHeight
    ),
    modifier = modifier.fillMaxWidth(),
    onClick = { offset ->
      annotatedText.getStringAnnotations(LEGAL_LINK_TAG, offset, offset)
        .firstOrNull()
        ?.let { annotation -> CommunicationActions.openBrowserLink(context, annotation.item) }
    }
  )
}

/**
 * Scrolls the element into view whenever it gains focus and again while the keyboard inset
 * changes. The scrolling is done by whichever scrollable ancestor handles the bring-into-view
 * request, such as the body column of AuthAdaptiveScreen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Modifier.authBringIntoViewOnFocus(): Modifier {
  val bringIntoViewRequester = remember { BringIntoViewRequester() }
  val hasFocus = remember { mutableStateOf(false) }
  val density = LocalDensity.current
  // This is read as a value during composition, so each frame of the keyboard animation yields a
  // new key, cancelling the running request and starting another. The last request uses the final
  // keyboard height.
  val imeBottom = WindowInsets.ime.getBottom(density)

  // Also re-runs when the keyboard height changes, so the focused field stays visible.
  LaunchedEffect(hasFocus.value, imeBottom) {
    // Losing focus also restarts the effect, but it then makes no request.
    if (hasFocus.value) {
      bringIntoViewRequester.bringIntoView()
    }
  }

  return this
    .bringIntoViewRequester(bringIntoViewRequester)
    .onFocusChanged { hasFocus.value = it.isFocused }
}

/**
 * Card for inline status messages. A null color falls back to textSecondary.
 */
@Composable
internal fun AuthMessageCard(text: String, color: Color? = null) {
  val colors = authV2Colors()
  Surface(
    shape = RoundedCornerShape(18.dp),
    color = colors.card,
    modifier = Modifier.fillMaxWidth()
  ) {
    Text(
      text = text,
      color = color ?: colors.textSecondary,
      style = MaterialTheme.typography.bodyMedium,
      textAlign = TextAlign.Center,
      modifier = Modifier.padding(18.dp)
    )
  }
}

/**
 * Full-width pill button. While loading it shows a spinner in place of the text and ignores
 * clicks.
 */
@Composable
internal fun AuthPrimaryButton(
  text: String,
  onClick: () -> Unit,
  enabled: Boolean = true,
  loading: Boolean = false
) {
  val colors = authV2Colors()
  // Loading forces the button disabled, so repeated taps cannot fire onClick while work is
  // running.
  val actualEnabled = enabled && !loading
  // The loading branch sets only disabled colors, because the button is always disabled in that
  // state. It shows primary at 68% alpha instead of the grey disabled look, for example when
  // enabled=true and loading=true.
  val buttonColors = if (loading) {
    ButtonDefaults.buttonColors(
      disabledContainerColor = colors.primary.copy(alpha = 0.68f),
      disabledContentColor = Color.White.copy(alpha = 0.92f)
    )
  } else {
    ButtonDefaults.buttonColors(
      containerColor = colors.primary,
      contentColor = Color.White,
      disabledContainerColor = colors.disabledContainer,
      disabledContentColor = colors.disabledContent
    )
  }

  Button(
    onClick = onClick,
    enabled = actualEnabled,
    modifier = Modifier
      .fillMaxWidth()
      .height(54.dp),
    shape = RoundedCornerShape(100.dp),
    colors = buttonColors,
    contentPadding = PaddingValues(horizontal = 24.dp)
  ) {
    if (loading) {
      CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        color = Color.White,
        strokeWidth = 2.dp
      )
    } else {
      Text(text = text, style = MaterialTheme.typography.labelLarge)
    }
  }
}

@Composable
@ReadOnlyComposable
internal fun authV2Colors(): AuthV2Colors {
  val colors = LinkTheme.colors
  val dark = colors.isDark
  // primary also feeds a derived slot below at 14% (dark) or 8% (light) alpha, so changing it here
  // changes both.
  val primary = Color(if (dark) 0xFF2B86FF else 0xFF1976FF)
  val surface = if (dark) Color(0xFF181C24) else Color.White
  return AuthV2Colors(
    if (dark) Color(0xFF0B0E14) else Color.White,
    Color(if (dark) 0x292B86FF else 0x1A1E7DFF),
    surface,
    surface,
    Color(if (dark) 0x12FFFFFF else 0x120F2750),
    surface,
    surface,
    if (dark) Color(0xFF798394) else Color(0xFFCAC4D0),
    if (dark) Color(0xFF181C24) else Color.White,
    Color(if (dark) 0x1AFFFFFF else 0x1F0F2750),
    Color(if (dark) 0xFF1E2531 else 0xFFEDEDF0),
    if (dark) Color(0xFF798394) else Color(0xFFA6ACBA),
    primary,
    Color(if (dark) 0xFFEEF2F8 else 0xFF0A0A0A),
    Color(if (dark) 0xFF9BA5B7 else 0xFF6B6B70),
    if (dark) Color(0xFF798394) else Color(0xFF8E8E93),
    Color(if (dark) 0xFF5B6577 else 0xFFC7C7CC),
    Color(if (dark) 0x14FFFFFF else 0x140F2750),
    if (dark) Color(0xFF798394) else Color(0xFF8E8E93),
    primary.copy(alpha = if (dark) 0.14f else 0.08f),
    colors.danger,
    colors.warning,
    colors.warning.copy(alpha = if (dark) 0.18f else 0.12f),
    if (dark) Color(0xFF1E2531) else Color(0xFFF2F3F7),
    Color(if (dark) 0x1AFFFFFF else 0x1F0F2750),
    surface,
    Color.White,
  )
}
