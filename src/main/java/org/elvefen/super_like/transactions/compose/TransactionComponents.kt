/*
 * Draws the rows of a date-grouped Super Like transaction list in Compose: a header for each date
 * group, then rows that each draw their own slice of a rounded group card. TxRow and TxRowShimmer
 * both wrap their content in TxGroupContainer. The container uses isFirst and isLast to round only
 * the outer corners of a group and to draw a separator under each row except the last, so callers
 * must set these flags consistently within each group. A row shows an avatar or a colored badge
 * depending on isPersonKind. It gets its title, subtitle, signed amount and time from the helper
 * functions further down, and purchase subtitles combine a formatted fiat amount with the provider
 * name.
 */
package org.elvefen.super_like.transactions.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.domain.model.TransactionDirection
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.about.compose.rememberAboutShimmerBrush
import org.elvefen.super_like.transactions.state.DateGroup
import org.elvefen.super_like.transactions.state.rowTimeLabel
import org.elvefen.super_like.util.superLikeIcon14SizeForCount
import org.elvefen.ui.compose.TopSupporterBadge
import org.elvefen.ui.compose.UserAvatar
import org.thoughtcrime.securesms.R

/**
 * Only the outer corners of a group's first and last rows use this radius; inner corners stay
 * square, so stacked rows read as one card.
 */
private val GroupRadius = 16.dp
private val BarShape = RoundedCornerShape(6.dp)

// Semantic highlight colors.
val PositiveGreen = Color(0xFF34C759)
val DestructiveRed = Color(0xFFFF3B30)

private val TopUpGreen = Color(0xFF34C759)
private val ConvertIndigo = Color(0xFF5856D6)
private val BadgeGrey = Color(0xFF8E8E93)

// ── Date-grouped list plumbing ───────────────────────────────────────────────

@Composable
fun TxDateHeader(group: DateGroup, palette: AboutPalette, modifier: Modifier = Modifier) {
    // Today, Yesterday and ThisWeek come from string resources, while Older groups use their own
    // label; every label is uppercased here.
    Text(
        text = dateGroupLabel(group).uppercase(),
        modifier = modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp),
        color = palette.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = interFont,
        letterSpacing = 0.4.sp,
    )
}

/** Round icon badge for non-person kinds (top-up/convert). */
@Composable
fun TxBadge(kind: String, size: Dp = 40.dp) {
    // Any kind other than purchase or convert, boost included, falls back to the top-up icon on a
    // grey background.
    val (icon, bg) = when (kind) {
        "purchase" -> R.drawable.ic_tx_topup to TopUpGreen
        "convert" -> R.drawable.ic_tx_convert to ConvertIndigo
        else -> R.drawable.ic_tx_topup to BadgeGrey
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the badge size, so the default 40dp badge holds a 20dp icon; with a
        // null contentDescription it is treated as decoration.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(size / 2),
            tint = Color.White,
        )
    }
}

/**
 * One row of the flat list, drawn inside its group card.
 */
@Composable
fun TxRow(
    transaction: SuperLikeTransaction,
    palette: AboutPalette,
    isFirst: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // Each row draws its own slice of the group card and rows sit with no gap between them, so
    // consecutive slices join into one continuous card.
    TxGroupContainer(palette, isFirst, isLast) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The four person kinds show the peer's avatar, and every other kind gets a round
            // badge.
            if (isPersonKind(transaction.kind)) {
                TxAvatar(transaction, palette)
            } else {
                TxBadge(transaction.kind)
            }

            Column(modifier = Modifier.weight(1f)) {
                // peer name + optional supporter badge on one line
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A weight with fill = false lets a long name shrink and ellipsize so the
                    // supporter badge stays visible, without stretching a short name and pushing
                    // the badge right.
                    Text(
                        text = txTitle(transaction),
                        modifier = Modifier.weight(1f, fill = false),
                        color = palette.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = interFont,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The supporter badge appears only for person kinds whose peerLevel is 5 or
                    // more; a null level or level 4 shows nothing.
                    transaction.peerLevel?.takeIf { isPersonKind(transaction.kind) && it >= 5 }?.let {
                        TopSupporterBadge(it, family = interFont)
                    }
                }
                Text(
                    text = txSubtitle(transaction),
                    color = palette.textSecondary,
                    fontSize = 13.sp,
                    fontFamily = interFont,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            Column(horizontalAlignment = Alignment.End) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Incoming amounts are green, and outgoing ones use the palette's primary text
                    // color.
                    Text(
                        text = signedAmount(transaction),
                        color = if (transaction.direction == TransactionDirection.IN) PositiveGreen else palette.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = interFont,
                    )
                    // The drawable is picked from the amount, and Color.Unspecified keeps its own
                    // colors instead of tinting it.
                    Icon(
                        painter = painterResource(superLikeIcon14SizeForCount(transaction.amount)),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.Unspecified,
                    )
                }
                Text(
                    text = rowTimeLabel(transaction.timestampMillis),
                    color = palette.textHint,
                    fontSize = 12.sp,
                    fontFamily = interFont,
                )
            }
        }
    }
}

@Composable
private fun TxGroupContainer(
    palette: AboutPalette,
    isFirst: Boolean,
    isLast: Boolean,
    content: @Composable () -> Unit,
) {
    // Padding comes before clip and background, so the card is inset 16dp from the screen edges
    // and the rounded shape applies to the inset area only.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(txGroupShape(isFirst, isLast))
            .background(palette.cardBackground)
    ) {
        content()
        // Skipping the separator on the last row keeps a hairline off the card's rounded bottom
        // edge.
        if (!isLast) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 68.dp) // 16 card-inset + 40 icon + 12 gap
                    .height(0.5.dp)
                    .background(palette.separator)
            )
        }
    }
}

@Composable
fun TxRowShimmer(palette: AboutPalette, isFirst: Boolean, isLast: Boolean) {
    // A single brush is shared by every placeholder shape in this row, so they all shimmer in
    // step.
    val brush = rememberAboutShimmerBrush()
    TxGroupContainer(palette, isFirst, isLast) {
        // The placeholder copies the real row's layout: a 40dp circle, a wide and a narrower text
        // bar, and a short amount bar on the right.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(brush))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Box(Modifier.fillMaxWidth(0.5f).height(13.dp).clip(BarShape).background(brush))
                Box(Modifier.fillMaxWidth(0.3f).height(11.dp).clip(BarShape).background(brush))
            }
            Box(Modifier.width(44.dp).height(14.dp).clip(BarShape).background(brush))
        }
    }
}

// ── avatar with initials fallback (the app's own UserAvatar, About-tinted) ───

@Composable
private fun TxAvatar(transaction: SuperLikeTransaction, palette: AboutPalette) {
    UserAvatar(
        imageUrl = transaction.avatarUrl,
        name = transaction.peerName,
        size = 40.dp,
        background = palette.iconButtonBackground,
        textColor = palette.textSecondary,
        fontFamily = interFont,
    )
}

// ── shared helpers ───────────────────────────────────────────────────────────

private fun txGroupShape(isFirst: Boolean, isLast: Boolean): Shape = RoundedCornerShape(
    topStart = if (isFirst) GroupRadius else 0.dp,
    topEnd = if (isFirst) GroupRadius else 0.dp,
    bottomEnd = if (isLast) GroupRadius else 0.dp,
    bottomStart = if (isLast) GroupRadius else 0.dp,
)

@Composable
private fun txTitle(transaction: SuperLikeTransaction): String = when {
    isPersonKind(transaction.kind) ->
        transaction.peerName ?: stringResource(R.string.SuperLike_tx_peer_unknown)
    else -> when (transaction.kind) {
        "purchase" -> stringResource(R.string.SuperLike_tx_type_topup)
        "convert" -> stringResource(R.string.SuperLike_tx_title_convert)
        "boost" -> stringResource(R.string.SuperLike_tx_title_boost)
        else -> stringResource(R.string.SuperLike_tx_title_generic)
    }
}

@Composable
fun txSubtitle(transaction: SuperLikeTransaction): String = when (transaction.kind) {
    "spend" -> stringResource(R.string.SuperLike_tx_sub_spend)
    "earn" -> if (transaction.postId != null) stringResource(R.string.SuperLike_tx_sub_earn)
              else stringResource(R.string.SuperLike_tx_sub_earn_generic)
    "profile_donation_out" -> stringResource(R.string.SuperLike_tx_sub_profile_out)
    "profile_donation_in" -> stringResource(R.string.SuperLike_tx_sub_profile_in)
    "boost" -> stringResource(R.string.SuperLike_tx_sub_boost)
    "convert" -> stringResource(R.string.SuperLike_tx_sub_convert)
    "purchase" -> purchaseSubtitle(transaction)
    else -> stringResource(R.string.SuperLike_tx_sub_generic)
}

/**
 * These four kinds decide whether a row shows an avatar or a badge, where its title comes from,
 * and whether the supporter badge can appear.
 */
fun isPersonKind(kind: String): Boolean = when (kind) {
    "spend", "earn", "profile_donation_out", "profile_donation_in" -> true
    else -> false
}

/** Signed string: OUT → "−1 234" (U+2212), IN → "+250". */
fun signedAmount(transaction: SuperLikeTransaction): String =
    (if (transaction.direction == TransactionDirection.OUT) "−" else "+") +
        groupThousands(transaction.amount)

// Thousands groups separated by a space.
private fun groupThousands(value: Int): String {
    // A space goes before each digit that has a multiple of three digits after it; for 1234 the
    // length is 4, and at index 1 (4 - 1) % 3 == 0, giving "1 234".
    val digits = value.toString()
    // The capacity allows about one extra character for every three digits.
    val sb = StringBuilder(digits.length + digits.length / 3)
    digits.forEachIndexed { index, c ->
        if (index > 0 && (digits.length - index) % 3 == 0) sb.append(' ')
        sb.append(c)
    }
    return sb.toString()
}

/**
 * formatFiat treats every currency as having 100 minor units per major unit.
 */
private const val MINOR_PER_MAJOR = 100L

/**
 * Fiat amount + provider as plain text, e.g. "499.00 € · Stripe".
 */
private fun purchaseSubtitle(transaction: SuperLikeTransaction): String {
    // A null fiatAmountMinor drops the fiat part; trim removes the trailing space left when the
    // currency symbol comes back empty.
    val fiat = transaction.fiatAmountMinor?.let { "${formatFiat(it)} ${currencySymbol(transaction.fiatCurrency)}".trim() }
    // A blank provider is ignored, and otherwise only its first character is uppercased, e.g.
    // "stripe" becomes "Stripe".
    val provider = transaction.provider?.takeIf { it.isNotBlank() }?.let {
        it.replaceFirstChar { c -> c.uppercase() }
    }
    // With both parts present the result is "499.00 € · Stripe"; with one part it has no
    // separator, and with neither it is empty.
    return listOfNotNull(fiat, provider).joinToString(" · ")
}

private fun formatFiat(minor: Long): String {
    // Negative amounts are clamped to zero; 49900 gives "499.00", and %02d pads 5 to "0.05".
    val value = minor.coerceAtLeast(0)
    return String.format(Locale.ROOT, "%d.%02d", value / MINOR_PER_MAJOR, (value % MINOR_PER_MAJOR).toInt())
}

/**
 * The code is matched case-insensitively; an unknown code is shown as given, in its original
 * casing, and a null code gives an empty string.
 */
private fun currencySymbol(code: String?): String = when (code?.uppercase()) {
    "EUR" -> "€"
    "USD" -> "$"
    "RUB" -> "₽"
    "KZT" -> "₸"
    else -> code ?: ""
}

@Composable
private fun dateGroupLabel(group: DateGroup): String = when (group) {
    DateGroup.Today -> stringResource(R.string.SuperLike_tx_today)
    DateGroup.Yesterday -> stringResource(R.string.SuperLike_tx_yesterday)
    DateGroup.ThisWeek -> stringResource(R.string.SuperLike_tx_this_week)
    is DateGroup.Older -> group.label
}
