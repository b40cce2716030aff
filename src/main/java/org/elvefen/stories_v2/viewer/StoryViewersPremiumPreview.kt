package org.elvefen.stories_v2.viewer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.domain.stories.model.StoryViewer
import org.elvefen.stories_v2.upload.view.StoryComposeTokens
import org.elvefen.stories_v2.viewmodel.ViewersUiState
import org.elvefen.ui.compose.UserAvatar
import org.thoughtcrime.securesms.R

/**
 * Non-premium viewers screen:
 *  - top: "👁 N views" header + explanation line,
 *  - middle: up to `min(totalCount, 3)` blurred placeholder rows, with a
 *    "+N more people" pill over a fade when more viewers are hidden,
 *  - bottom: blue "gold_16 Show all" button.
 */
@Composable
fun StoryViewersPremiumPreview(
    state: ViewersUiState,
    onPremiumClick: (String, Int?) -> Unit
) {
    val t = T
    // Caps the placeholder rows at LOCKED_PREVIEW_ROW_COUNT. For example, totalCount 7 gives 3
    // rows and moreCount 4, while totalCount 2 gives 2 rows and moreCount 0. At zero, no rows are
    // drawn and the pill is hidden.
    val previewRows = state.totalCount.coerceAtMost(LOCKED_PREVIEW_ROW_COUNT)
    // When totalCount is at most 3 this is 0, so the fade and the "+N more people" pill are
    // skipped.
    val moreCount = (state.totalCount - previewRows).coerceAtLeast(0)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Keep the content above the gesture-nav inset.
            .navigationBarsPadding()
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header — 18sp bold count with an 18dp eye icon on the left.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_eye),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = t.textPrimary
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            Text(
                text = pluralStringResource(
                    R.plurals.story_viewers_views_count,
                    state.totalCount,
                    state.totalCount
                ),
                color = t.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Text(
            text = stringResource(R.string.story_viewers_premium_subtitle),
            modifier = Modifier.padding(horizontal = 18.dp).padding(top = 4.dp, bottom = 8.dp),
            color = t.textSecondary,
            fontSize = 13.5.sp
        )

        LockedPreviewList(
            viewers = state.viewers,
            visibleCount = previewRows,
            hiddenCount = moreCount,
            onPremiumClick = onPremiumClick
        )
        Spacer(modifier = Modifier.height(14.dp))
        // Premium blue pill with a fixed 52dp height and rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .height(52.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(PremiumBlue)
                .clickable { onPremiumClick("show_all", null) },
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_gold_16),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.story_viewers_show_all),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Placeholder viewer list: `visibleCount` locked rows. When viewers are
 * hidden, the rows get 30dp of bottom padding and a 64dp fade docked at
 * the bottom carries the "+N more people" pill.
 */
@Composable
private fun LockedPreviewList(
    viewers: List<StoryViewer>,
    visibleCount: Int,
    hiddenCount: Int,
    onPremiumClick: (String, Int?) -> Unit
) {
    // This extra bottom space sits under the 64dp fade, which is docked to the Box bottom. So the
    // fade covers the 30dp pad plus the lower 34dp of the last rows, leaving room for the pill
    // without hiding a whole row.
    val peekPad = if (hiddenCount > 0) 30.dp else 0.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = peekPad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            for (i in 0 until visibleCount) {
                // The viewers list can be shorter than totalCount, so a missing entry becomes null
                // and the row falls back to the gradient placeholder.
                val viewer = viewers.getOrNull(i)
                // The click position is 1-based, so the first row reports 1.
                LockedViewerRow(
                    viewer = viewer,
                    index = i,
                    isNotLast = i < visibleCount - 1,
                    onClick = { onPremiumClick("locked_row", i + 1) }
                )
            }
        }
        // Fade from transparent to the sheet colour over the bottom of the
        // list; the "+N more people" pill docks at its lower edge.
        if (hiddenCount > 0) {
            val tokens = T
            // Aligned to the bottom of the enclosing Box and drawn after the Column, so the fade
            // stacks on top of the rows.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, tokens.sheet)
                        )
                    ),
                contentAlignment = Alignment.BottomCenter
            ) {
                Row(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF2B2930))
                        .clickable { onPremiumClick("more_viewers", null) }
                        .padding(horizontal = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_lock_16),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = tokens.textSecondary
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    Text(
                        text = pluralStringResource(
                            R.plurals.story_viewers_more_people,
                            hiddenCount,
                            hiddenCount
                        ),
                        color = tokens.textPrimary,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Also bounds the row count, so the three-entry style lists below give each visible row its own
 * look.
 */
private const val LOCKED_PREVIEW_ROW_COUNT = 3

/**
 * A short alias for StoryComposeTokens; both T and tokens refer to the same object.
 */
private val T = StoryComposeTokens

/** Gradient stops for placeholder avatars, picked by row index. */
private val LockedAvatarBrushes = listOf(
    listOf(Color(0xFF9FB4D9), Color(0xFF5E78A8)),
    listOf(Color(0xFFE6B3C9), Color(0xFFB0678A)),
    listOf(Color(0xFFB8D9B0), Color(0xFF5F9A6A))
)

/** Deterministic bar widths for the name/time placeholder column. */
private val LockedNameWidths = listOf(120.dp, 96.dp, 138.dp)
private val LockedTimeWidths = listOf(70.dp, 84.dp, 60.dp)

/**
 * Single locked viewer row. Renders the viewer's avatar in locked mode
 * when an avatar URL is present, otherwise a blurred gradient circle.
 * Two blurred bars stand in for name + time, and a small blue lock
 * pill hints at premium. The whole row is a click target.
 *
 * Divider: a hairline drawn in `drawBehind` under every row but the last.
 */
@Composable
private fun LockedViewerRow(
    viewer: StoryViewer?,
    index: Int,
    isNotLast: Boolean,
    onClick: () -> Unit
) {
    val dividerColor = Color.White.copy(alpha = 0.08f)
    // clickable comes before padding, so the ripple and touch area cover the full row height,
    // padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .drawBehind {
                if (isNotLast) {
                    // Inset by half the stroke width so the 0.5dp hairline lies fully inside the
                    // row bounds instead of half outside. drawBehind comes before padding, so size
                    // includes the 8dp vertical padding and the line sits at the row's outer
                    // bottom edge.
                    val y = size.height - 0.5.dp.toPx() / 2f
                    drawLine(
                        color = dividerColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 0.5.dp.toPx()
                    )
                }
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar circle: the real avatar in locked mode when a URL is
        // present, otherwise a blurred gradient placeholder.
        val realUrl = viewer?.avatarUrl
        // A blank URL is treated like a missing one. A non-blank URL also implies viewer is
        // non-null.
        if (!realUrl.isNullOrBlank()) {
            UserAvatar(
                imageUrl = realUrl,
                name = null,
                size = LOCKED_AVATAR_SIZE,
                seed = viewer?.id ?: index,
                blurred = true
            )
        } else {
            // blur comes before clip, so the blur applies to the circular gradient drawn after it,
            // softening the circle's edge.
            Box(
                modifier = Modifier
                    .size(LOCKED_AVATAR_SIZE)
                    .blur(3.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            LockedAvatarBrushes[index % LockedAvatarBrushes.size]
                        )
                    )
            )
        }
        Spacer(modifier = Modifier.width(11.dp))
        // Weight 1 fills the leftover width, pushing the "Open" pill to the row's right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .width(LockedNameWidths[index % LockedNameWidths.size])
                    .height(10.dp)
                    .blur(2.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White.copy(alpha = 0.18f))
            )
            Spacer(modifier = Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .width(LockedTimeWidths[index % LockedTimeWidths.size])
                    .height(8.dp)
                    .blur(2.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.White.copy(alpha = 0.11f))
            )
        }
        // Premium "Open" pill on the right — blue tint + lock glyph +
        // small label.
        Row(
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(PremiumBlue.copy(alpha = 0.20f))
                .padding(horizontal = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_lock_16),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = PremiumBlue
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = stringResource(R.string.story_viewers_open),
                color = PremiumBlue,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

private val LOCKED_AVATAR_SIZE = 36.dp

/**
 * Accent blue used by the premium preview (button bg, "Open" pill, lock
 * glyph, "Open" label).
 */
private val PremiumBlue = Color(0xFF1976FF)
