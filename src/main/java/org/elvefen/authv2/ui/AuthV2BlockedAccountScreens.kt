/*
 * Renders the blocked-account screen from an AccountRestriction: a header with a lock icon, a card
 * of restriction details, and a row that opens the community guidelines in a browser.
 * AccountBlockedScreen formats the block and unblock timestamps in the current locale. It reads a
 * clock that ticks toward the unblock time and turns the time left into a days-and-hours label. It
 * then passes these finished strings, or null, to RestrictionDetailsCard, which shows the reason
 * every time and each other row only when its string is non-null. Once the clock reaches the
 * unblock time, the remaining label drops out, but the unblock date stays.
 */
package org.elvefen.authv2.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.elvefen.authv2.domain.AccountRestriction
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.CommunicationActions
import java.text.DateFormat
import java.util.Date
import java.util.Locale

private const val HOURS_PER_DAY = 24L
/**
 * One hour in milliseconds: 60 × 60 × 1,000 = 3,600,000.
 */
private const val MILLIS_PER_HOUR = 60L * 60L * 1_000L
/**
 * Upper and lower bounds on the wait between clock refreshes in rememberCurrentEpochMillis.
 */
private const val REMAINING_TIME_REFRESH_MILLIS = 60_000L
private const val MIN_REMAINING_TIME_REFRESH_MILLIS = 1_000L

@Composable
fun AccountBlockedScreen(restriction: AccountRestriction) {
  val colors = authV2Colors()
  val danger = colors.danger
  // Each timestamp is formatted only when the restriction carries it; a null here hides that row
  // in the details card.
  val blockedAt = restriction.blockedAtEpochMillis?.let { rememberRestrictionDate(it) }
  val unblockAt = restriction.unblockAtEpochMillis?.let { rememberRestrictionDate(it) }
  // The clock keeps ticking only while an unblock time exists; without one it holds the time of
  // first composition.
  val now = rememberCurrentEpochMillis(restriction.unblockAtEpochMillis)
  // Only a positive difference is kept, so a past or current unblock time, or none at all, leaves
  // remaining null and shows no countdown.
  val remaining = restriction.unblockAtEpochMillis?.let { it - now }?.takeIf { it > 0 }
  // Remaining time is rounded up to whole hours, then split into days and hours.
  val roundedRemaining = remaining?.let { millis ->
    val roundedHours = (millis + MILLIS_PER_HOUR - 1) / MILLIS_PER_HOUR
    // Adding MILLIS_PER_HOUR - 1 before dividing rounds any partial hour up. For example,
    // 90,000,001 ms becomes 26 hours, which gives the pair (1 day, 2 hours); 1 ms gives (0, 1).
    roundedHours / HOURS_PER_DAY to roundedHours % HOURS_PER_DAY
  }
  // The string resource receives days first and hours second, so its placeholders must follow that
  // order.
  val remainingText = roundedRemaining?.let { (days, hours) ->
    stringResource(R.string.auth_v2_account_blocked_remaining, days, hours)
  }

  // The tinted radial glow is declared before the Scaffold, whose container is transparent, so the
  // glow shows behind the top of the content.
  AuthReferenceBackground(Modifier.fillMaxSize()) {
    Box(
      Modifier
        .align(Alignment.TopCenter)
        .padding(top = 4.dp)
        .size(width = 360.dp, height = 300.dp)
        .background(Brush.radialGradient(0.0f to danger.copy(alpha = 0.10f), 0.68f to Color.Transparent))
    )
    // Using safeDrawing insets keeps the content clear of system bars and display cutouts.
    Scaffold(
      containerColor = Color.Transparent,
      contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
      Box(
        Modifier
          .fillMaxSize()
          .padding(padding),
        contentAlignment = Alignment.TopCenter
      ) {
        // widthIn caps the column at the shared maximum width, while fillMaxWidth fills up to that
        // cap. verticalScroll comes before the padding, so the horizontal padding stays inside the
        // scrolling area.
        Column(
          Modifier
            .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
        ) {
          Spacer(Modifier.height(14.dp))
          Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
              modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(danger.copy(alpha = 0.10f)),
              contentAlignment = Alignment.Center
            ) {
              Icon(
                painter = painterResource(R.drawable.ic_auth_account_locked_48),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = danger
              )
            }
            Spacer(Modifier.height(20.dp))

            Text(
              stringResource(R.string.auth_v2_account_blocked_title),
              color = colors.textPrimary,
              fontSize = 24.sp,
              fontWeight = FontWeight.Bold,
              letterSpacing = (-0.5).sp,
              textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
              stringResource(R.string.auth_v2_account_blocked_subtitle),
              color = colors.textSecondary,
              fontSize = 14.sp,
              lineHeight = 21.sp,
              textAlign = TextAlign.Center
            )
          }
          Spacer(Modifier.height(24.dp))

          // The card takes preformatted strings rather than raw epoch values, so all locale and
          // clock logic stays in this screen.
          RestrictionDetailsCard(restriction, blockedAt, unblockAt, remainingText)
          Spacer(Modifier.height(12.dp))
          CommunityGuidelinesRow()
          Spacer(Modifier.height(34.dp))
        }
      }
    }
  }
}

@Composable
private fun CommunityGuidelinesRow() {
  val context = LocalContext.current
  val colors = authV2Colors()
  val guidelinesUrl = stringResource(R.string.auth_v2_community_guidelines_url)
  // The guideline URL comes from a string resource and opens through CommunicationActions with the
  // composition's context. The 22 dp corner radius is half the 44 dp height, which gives a pill
  // shape; the border and the shape use the same radius so the outline follows the clip.
  Surface(
    onClick = { CommunicationActions.openBrowserLink(context, guidelinesUrl) },
    modifier = Modifier
      .fillMaxWidth()
      .height(44.dp)
      .border(0.5.dp, colors.cardOutline, RoundedCornerShape(22.dp)),
    shape = RoundedCornerShape(22.dp),
    color = colors.card
  ) {
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(
        stringResource(R.string.auth_v2_account_blocked_community_rules),
        color = colors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.weight(1f)
      )
      Icon(
        painter = painterResource(R.drawable.ic_chevron_end_24),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = colors.chevron
      )
    }
  }
}

@Composable
private fun RestrictionDetailsCard(
  restriction: AccountRestriction,
  blockedAt: String?,
  unblockAt: String?,
  remainingText: String?
) {
  val colors = authV2Colors()
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .border(0.5.dp, colors.cardOutline, RoundedCornerShape(20.dp)),
    shape = RoundedCornerShape(20.dp),
    color = colors.card
  ) {
    Column(Modifier.padding(horizontal = 18.dp, vertical = 4.dp)) {
      // The reason row is always shown; a null reasonName falls back to the unspecified-reason
      // string, and the HTML description is passed through as-is.
      RestrictionDetail(
        stringResource(R.string.auth_v2_account_blocked_reason_label),
        restriction.reasonName ?: stringResource(R.string.auth_v2_account_blocked_reason_unspecified),
        restriction.reasonDescriptionHtml
      )
      // Each divider sits before an optional row, so no divider appears when only the reason is
      // present.
      if (blockedAt != null) {
        AuthBlockedDivider()
        RestrictionDetail(stringResource(R.string.auth_v2_account_blocked_blocked_at), blockedAt, null)
      }
      if (unblockAt != null) {
        AuthBlockedDivider()
        // The unlock row is built inline instead of through RestrictionDetail so the
        // remaining-time label can sit on the same line as the date.
        Column(Modifier.padding(vertical = 12.dp)) {
          Text(stringResource(R.string.auth_v2_account_blocked_unlock_date), color = colors.textHint, fontSize = 12.sp)
          Spacer(Modifier.height(4.dp))
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Text(
              unblockAt,
              color = colors.textPrimary,
              fontSize = 14.sp,
              fontWeight = FontWeight.SemiBold,
              modifier = Modifier.weight(1f)
            )
            // remainingText is non-null only when an unblock time exists and lies in the future,
            // so it never appears outside this branch.
            if (remainingText != null) {
              Text(remainingText, color = colors.danger, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
          }
        }
      }
    }
  }
}

@Composable
private fun RestrictionDetail(label: String, value: String, descriptionHtml: String?) {
  val colors = authV2Colors()
  Column(Modifier.padding(vertical = 12.dp)) {
    Text(label, color = colors.textHint, fontSize = 12.sp)
    Spacer(Modifier.height(4.dp))
    Text(value, color = colors.textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
    // The optional HTML description is drawn by AuthV2ServerHtmlText with the secondary text
    // color, the primary color, 13 sp text and a 19 sp line height.
    if (descriptionHtml != null) {
      Spacer(Modifier.height(6.dp))
      AuthV2ServerHtmlText(
        descriptionHtml,
        colors.textSecondary,
        colors.primary,
        13.sp,
        19.sp
      )
    }
  }
}

@Composable
private fun AuthBlockedDivider() {
  val colors = authV2Colors()
  // A half-dp full-width box is the divider line itself.
  Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.divider))
}

@Composable
private fun rememberCurrentEpochMillis(unblockAtEpochMillis: Long?): Long {
  // key1 restarts the producer coroutine whenever the unblock time changes. With no unblock time,
  // the coroutine returns at once and the value stays at its initial clock reading.
  return produceState(initialValue = System.currentTimeMillis(), key1 = unblockAtEpochMillis) {
    if (unblockAtEpochMillis == null) return@produceState
    // Refresh until the unblock time, at most once a minute and at least a second apart.
    while (value < unblockAtEpochMillis) {
      // For example, 150,000 ms left waits 60,000 ms, while 300 ms left is raised to 1,000 ms.
      // After that wait the new reading is at or past the unblock time, so the loop ends.
      val delayMillis = (unblockAtEpochMillis - value)
        .coerceAtMost(REMAINING_TIME_REFRESH_MILLIS)
        .coerceAtLeast(MIN_REMAINING_TIME_REFRESH_MILLIS)
      delay(delayMillis)
      value = System.currentTimeMillis()
    }
  }.value
}

@Composable
private fun rememberRestrictionDate(epochMillis: Long): String {
  val configuration = LocalConfiguration.current
  // configuration.locales is available from API 24 (N); older versions use the single deprecated
  // locale field, and the default locale covers a null result.
  val locale = (
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      configuration.locales[0]
    } else {
      configuration.locale
    }
    ) ?: Locale.getDefault()
  // Keying on locale and epoch means the string is formatted again only when the language or the
  // timestamp changes, not on every clock tick.
  return remember(locale, epochMillis) {
    // Uses a medium-length date and a short time, both in the resolved locale.
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date(epochMillis))
  }
}
