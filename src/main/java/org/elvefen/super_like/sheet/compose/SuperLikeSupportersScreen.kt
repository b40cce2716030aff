/*
 * Builds the Compose sheet that lists the donators behind super likes. The sheet has a header with
 * a back button, a summary row with a count and a label, and then a body chosen by the loading
 * state. Loading shows shimmer placeholders, Error shows nothing below the header, and Content
 * shows the donator rows. Each row click passes that donator's User to onUserClick. Relative times
 * are cached per timestamp through one DateParser shared by the whole file, and every placeholder
 * row runs its own infinite shimmer animation.
 */
package org.elvefen.super_like.sheet.compose

import androidx.appcompat.widget.AppCompatImageView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.SuperLikeDonators
import org.elvefen.request.models.User
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.ui.compose.TopSupporterBadge
import org.elvefen.utils.ContextUtils
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.DateUtils

// Supporters sheet: header, donator count summary and the list of donators.
@Composable
fun SuperLikeSupportersScreen(
    state: SupportersUiState,
    topInsetPx: Int,
    onBackClick: () -> Unit,
    onUserClick: (User) -> Unit,
) {
    // Converts the pixel inset to dp with the current density so it can be used as the sheet's
    // minimum height.
    val topInsetDp = with(LocalDensity.current) { topInsetPx.toDp() }
    // Caps the sheet at screen height minus 80dp, but never below 300dp. For example, a 700dp
    // screen gives 620dp, and a 350dp screen gives 270dp, which is raised to 300dp.
    val maxHeight = (LocalConfiguration.current.screenHeightDp - SAFE_TOP_INSET_DP)
        .coerceAtLeast(MIN_SHEET_DP).dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = topInsetDp, max = maxHeight)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SupportersHeader(onBackClick = onBackClick)
        // Exhaustive over the three LoadingUiState cases. In the Error branch only the header
        // above stays on screen, with no summary row and no list.
        when (val ui = state.ui) {
            // Loading reuses the summary row with no count, followed by a fixed number of
            // placeholder rows.
            LoadingUiState.Loading -> ShimmerList(state.isMyContent)
            LoadingUiState.Error -> { }
            is LoadingUiState.Content -> DonatorsList(ui.data, state.isMyContent, onUserClick)
        }
    }
}

@Composable
private fun SupportersHeader(onBackClick: () -> Unit) {
    val p = rememberSLPalette()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        SLIconButton(
            iconRes = R.drawable.ic_arrow_back_new,
            contentDescription = null,
            onClick = onBackClick,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        // The 44dp padding on both sides keeps the centred single-line title clear of the back
        // button anchored at the start of the same Box.
        Text(
            text = stringResource(R.string.SuperLike_top_donators),
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 44.dp),
            color = p.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = interFont,
            maxLines = 1,
        )
    }
}

private const val MIN_SHEET_DP = 300
private const val SAFE_TOP_INSET_DP = 80
private const val SHIMMER_ROW_COUNT = 6
private const val SHIMMER_DURATION_MS = 1400
/**
 * Together with the two offsets below, a 600px-wide highlight band sweeps from x = -1000 to x =
 * 2000 every 1400 ms.
 */
private const val SHIMMER_GRADIENT_WIDTH = 600f
private const val SHIMMER_START_OFFSET = -1000f
private const val SHIMMER_END_OFFSET = 2000f

/**
 * A single parser instance is shared by every row that rememberRelativeTime formats.
 */
private val dateParser = DateParser()

@Composable
private fun EmptyDonators() {
    val p = rememberSLPalette()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.SuperLike_no_donators),
            color = p.textSecondary,
            fontSize = 15.sp,
            fontFamily = interFont,
        )
    }
}

/**
 * Animates an x offset linearly from -1000 to 2000 over 1400 ms, then jumps back and repeats. The
 * gradient runs field, iconBg, field between offset and offset + 600. At 700 ms the offset is 500,
 * so the band spans x = 500 to 1100.
 */
@Composable
private fun rememberShimmerBrush(): Brush {
    val p = rememberSLPalette()
    val transition = rememberInfiniteTransition(label = "sl-shimmer")
    val offset = transition.animateFloat(
        initialValue = SHIMMER_START_OFFSET,
        targetValue = SHIMMER_END_OFFSET,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = SHIMMER_DURATION_MS,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sl-shimmer-translate",
    )
    // Reading offset.value during composition makes every caller recompose on each animation
    // frame, so a fresh brush is produced per frame.
    return Brush.linearGradient(
        colors = listOf(p.field, p.iconBg, p.field),
        start = Offset(offset.value, 0f),
        end = Offset(offset.value + SHIMMER_GRADIENT_WIDTH, 0f),
    )
}

@Composable
private fun ColumnScope.ShimmerList(isMyContent: Boolean) {
    // A null count renders an empty number, so only the label text shows while loading.
    SummaryRow(coinAmount = null, isMyContent = isMyContent)
    // weight(1f, fill = false) lets the list take at most the height left in the height-capped
    // parent Column, without stretching when it is short. Longer content scrolls inside that
    // space.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = false),
        contentPadding = PaddingValues(bottom = 8.dp),
    ) {
        items(SHIMMER_ROW_COUNT) { DonatorRowShimmer() }
    }
}

@Composable
private fun ColumnScope.DonatorsList(
    list: List<SuperLikeDonators>,
    isMyContent: Boolean,
    onUserClick: (User) -> Unit,
) {
    // The count shown is the number of donator entries, not the sum of their amount values.
    SummaryRow(coinAmount = list.size, isMyContent = isMyContent)
    // An empty list still shows the summary with 0, then the empty message, and returns before any
    // LazyColumn is composed.
    if (list.isEmpty()) {
        EmptyDonators()
        return
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = false),
        contentPadding = PaddingValues(bottom = 8.dp),
    ) {
        // Items are keyed by user id, so each user may appear at most once in the list, because
        // LazyColumn rejects duplicate keys.
        items(list, key = { it.user.id }) { donator ->
            DonatorRow(
                donator = donator,
                onClick = { onUserClick(donator.user) },
            )
        }
    }
}

@Composable
private fun SummaryRow(
    coinAmount: Int?,
    isMyContent: Boolean,
) {
    val p = rememberSLPalette()
    // The label depends only on isMyContent, for both the loading and the loaded summary row.
    val labelRes = if (isMyContent) {
        R.string.SuperLike_list_my_donators
    } else {
        R.string.SuperLike_list_top_donators
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = coinAmount?.toString() ?: "",
            color = p.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = interFont,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(labelRes),
            color = p.textSecondary,
            fontSize = 13.sp,
            fontFamily = interFont,
            maxLines = 1,
        )
    }
}

@Composable
private fun DonatorRow(
    donator: SuperLikeDonators,
    onClick: () -> Unit,
) {
    val p = rememberSLPalette()
    val user = donator.user
    // profileName is used whenever it is non-null, even if empty. Otherwise username is used, and
    // an empty string if that is null too.
    val displayName = user.profileName ?: user.username.orEmpty()
    // Yields an empty string when likedAt is null or cannot be parsed, which hides the time line
    // below.
    val timeAgo = rememberRelativeTime(donator.likedAt)
    val coinIconUrl = donator.coinSkinIconUrl

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 36dp avatar matches the 36dp circle drawn by the placeholder row.
        SLAvatarFromProfile(
            id = user.id,
            name = displayName,
            photoUrl = user.avatar,
            size = 36,
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight without fill lets a long name shrink to one line, so the membership and
                // tier badges after it keep their room.
                Text(
                    text = displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = p.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFont,
                    maxLines = 1,
                )
                UserMembershipBadge(user.membershipTypes)
                // Top supporter tier badge (level >= 5).
                val lvl = user.level
                // A null level, or one below 5, shows no tier badge. Level 4 shows nothing and
                // level 5 shows the badge.
                if (lvl != null && lvl >= 5) {
                    TopSupporterBadge(
                        level = lvl,
                        modifier = Modifier.padding(start = 6.dp),
                        family = interFont,
                    )
                }
            }
            // When no time is available the text column holds only the name row.
            if (timeAgo.isNotEmpty()) {
                Text(
                    text = timeAgo,
                    color = p.textSecondary,
                    fontSize = 12.sp,
                    fontFamily = interFont,
                    maxLines = 1,
                )
            }
        }
        // The trailing pill shows the donated amount, for example "×3" for an amount of 3, beside
        // the coin skin icon URL when one is set.
        Spacer(Modifier.width(8.dp))
        // Trailing coin pill — renders the coin icon + "×N".
        SLAccentPill(text = "×${donator.amount}", imageUrl = coinIconUrl)
    }
}

@Composable
private fun UserMembershipBadge(tiers: List<MembershipType>?) {
    val context = LocalContext.current
    // The badge drawable is rebuilt only when tiers changes. A null or empty tier list yields
    // null, and then nothing is drawn.
    val badge = remember(tiers) {
        if (tiers.isNullOrEmpty()) {
            null
        } else {
            with(ContextUtils) { context.getUserBadge(tiers, 16) }
        }
    }
    if (badge != null) {
        // An AndroidView hosting an image view is used because the badge is an Android Drawable.
        // update reapplies the drawable whenever the badge changes.
        AndroidView(
            factory = { ctx -> AppCompatImageView(ctx) },
            modifier = Modifier
                .padding(start = 6.dp)
                .size(16.dp),
            update = { view -> view.setImageDrawable(badge) },
        )
    }
}

@Composable
private fun rememberRelativeTime(iso: String?): String {
    val context = LocalContext.current
    return remember(iso) {
        // Unparseable timestamps render as an empty string.
        val millis = dateParser
            .getDateTimeInMilliseconds(iso)
            ?: return@remember ""
        DateUtils.getBriefRelativeTimeSpanString(context, Locale.getDefault(), millis).toString()
    }
}

@Composable
private fun DonatorRowShimmer() {
    // Each placeholder row creates its own brush, so each row runs a separate infinite transition.
    val brush = rememberShimmerBrush()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(brush),
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Bars here get their height only from vertical padding. 7dp on each side makes a
            // 14dp-tall name bar, and the bar below is 10dp tall.
            Box(
                modifier = Modifier
                    .width(140.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(brush)
                    .padding(vertical = 7.dp),
            )
            // A Spacer with 4dp top padding leaves a 4dp gap between the two bars.
            Spacer(Modifier.padding(top = 4.dp))
            Box(
                modifier = Modifier
                    .width(80.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(brush)
                    .padding(vertical = 5.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        // A 64dp by 20dp bar with a 999dp corner radius, so both ends are fully rounded like the
        // coin pill it stands in for.
        Box(
            modifier = Modifier
                .width(64.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(brush)
                .padding(vertical = 10.dp),
        )
    }
}
