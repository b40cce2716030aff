package org.elvefen.super_like.about.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.super_like.state.LoadingUiState
import org.thoughtcrime.securesms.R

/**
 * Edge-to-edge overlay toolbar over a collapsing hero.
 *
 * The toolbar container is **always** [TOOLBAR_HEIGHT_DP] tall with an opaque
 * `pageBackground` Box behind it — but that Box's **alpha** is animated.
 * While the user is near the top of the scroll, alpha is 0 and the hero
 * ([AboutHeroAnimation]) is visible through the toolbar area; once they
 * scroll past the collapse threshold, alpha animates to 1 and the toolbar
 * slab appears.
 *
 * Z-order (lowest → highest):
 *   hero animation  <  cards  <  toolbar bg Box (alpha animated)  <  toolbar fg row
 */
@Composable
fun SuperLikeAboutScreen(
    balanceState: LoadingUiState<SuperLikeBalance>,
    onBackClick: () -> Unit,
    onReplenishClick: () -> Unit,
    onTransactionsClick: () -> Unit,
    onConvertClick: () -> Unit,
    onHelpCenterClick: () -> Unit,
) {
    val palette = rememberAboutPalette()
    // Any state other than Content leaves balance null, so the cards below receive null amounts
    // while loading or on error.
    val balance = (balanceState as? LoadingUiState.Content)?.data
    val listState = rememberLazyListState()

    // Scroll offsets are in pixels, so the range is converted once here. At density 2.5, 140dp is
    // 350px, and an offset of 175px gives progress 0.5.
    val collapseRangePx = with(LocalDensity.current) {
        COLLAPSE_RANGE_DP.dp.toPx()
    }
    // Keyed on the pixel range so a density change rebuilds the derived state. Scroll reads stay
    // inside derivedStateOf, so only a changed result notifies readers.
    val collapseProgress by remember(collapseRangePx) {
        derivedStateOf {
            when {
                // Index above 0 means the first item has left the top, and the scroll offset now
                // measures the new first item, so progress is pinned at 1 instead of dropping
                // back.
                listState.firstVisibleItemIndex > 0 -> 1f
                // Guards the division below against a zero range.
                collapseRangePx <= 0f -> 0f
                else -> (listState.firstVisibleItemScrollOffset / collapseRangePx)
                    .coerceIn(0f, 1f)
            }
        }
    }

    // Status-bar and navigation-bar insets. The navigation-bar inset is
    // added to the list's bottom content padding so the last card can
    // scroll clear of the nav bar.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // status bar + toolbar + full hero stage.
    val heroHeight = statusTop + TOOLBAR_HEIGHT_DP.dp + HERO_STAGE_HEIGHT_DP.dp

    // The hero is full-bleed under the toolbar; the toolbar paints its
    // icons and title on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.pageBackground)
    ) {
        // Z=60: full-bleed hero, anchored at top-center, extends from y=0
        // down behind the toolbar.
        HeroOverlay(
            listState = listState,
            heroHeight = heroHeight,
            collapseProgress = { collapseProgress },
            modifier = Modifier.zIndex(Z_HERO),
        )
        // Z=80: scrollable column of cards / lists. PaddingValues.top =
        // heroHeight makes the first row sit BELOW the hero stage at rest.
        //
        // `contentPadding.bottom` is bumped by the nav-bar inset so the
        // last card doesn't sit under the system navigation bar.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(Z_CARDS),
            state = listState,
            contentPadding = PaddingValues(
                top = heroHeight,
                bottom = 24.dp + navBottom,
            ),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Stable keys keep each item's identity and scroll position if items are reordered or
            // inserted.
            item(key = "balance") {
                BalanceCard(
                    mainBalance = balance?.spendableBalance,
                    onReplenishClick = onReplenishClick,
                )
            }
            // Transactions entry row, placed between the balance card
            // and the "earned" group.
            item(key = "transactions") {
                TransactionsEntryRow(onClick = onTransactionsClick)
            }
            item(key = "earned") {
                EarnedGroup(
                    earnedBalance = balance?.earnedBalance,
                    onConvertClick = onConvertClick,
                )
            }
            item(key = "how") { HowItWorksGroup() }
            item(key = "faq") { FaqGroup() }
            item(key = "help") {
                HelpCenterFooter(onClick = onHelpCenterClick)
            }
        }
        // Z=90: toolbar bg Box with alpha-animated visibility. Always in
        // the composition tree; opaque only when collapsed. `zIndex(…)`
        // keeps it painted above the scrollable cards.
        AboutToolbarBackground(
            collapseProgress = { collapseProgress },
            modifier = Modifier.zIndex(Z_TOOLBAR_BG),
        )
        // Z=100: toolbar foreground (back button + title). The title
        // fades in with the collapse progress.
        AboutToolbarForeground(
            collapseProgress = { collapseProgress },
            onBackClick = onBackClick,
            modifier = Modifier.zIndex(Z_TOOLBAR_FG),
        )
    }
}

/**
 * Hero stage that moves up with the first list item and is pushed
 * off-screen once the first item has scrolled out of view.
 */
@Composable
private fun BoxScope.HeroOverlay(
    listState: LazyListState,
    heroHeight: Dp,
    collapseProgress: () -> Float,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .height(heroHeight)
            .offset {
                // The offset lambda reads scroll state during placement, so scrolling moves the
                // hero without recomposing it.
                if (listState.firstVisibleItemIndex == 0) {
                    // Moves the hero up in step with the first item's scroll offset.
                    IntOffset(0, -listState.firstVisibleItemScrollOffset)
                } else {
                    // Once the first item is gone, the hero is pushed far above the screen. Half
                    // of Int.MAX_VALUE leaves room for adding a layout position without
                    // overflowing Int.
                    IntOffset(0, -Int.MAX_VALUE / 2)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Bottom-aligned so the animation sits in the stage below the status bar and toolbar,
        // under the spot where the first card rests.
        AboutHeroAnimation(
            collapseProgressProvider = collapseProgress,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Toolbar background Box. Visible always; only its alpha changes.
 *
 * The Box is permanently composed and laid out, only
 * `graphicsLayer { alpha }` animates. `animateFloatAsState` makes the
 * fade smooth even if the user reverses the scroll quickly.
 *
 * `derivedStateOf` on `collapseProgress` collapses the per-pixel
 * scrollOffset ticks into one boolean flip per threshold crossing —
 * downstream `animateFloatAsState` then has nothing to re-target on the
 * intermediate ticks.
 *
 * Colour is fully opaque `pageBackground` once fully visible. The bar's
 * height includes the status-bar inset.
 */
@Composable
private fun BoxScope.AboutToolbarBackground(
    collapseProgress: () -> Float,
    modifier: Modifier = Modifier,
) {
    val palette = rememberAboutPalette()
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // Flips only when progress crosses COLLAPSE_BG_THRESHOLD. With a 140dp range, that is about
    // 133dp of scroll, so the animation is retargeted only at that point.
    val isCollapsed by remember {
        derivedStateOf { collapseProgress() >= COLLAPSE_BG_THRESHOLD }
    }
    val targetAlpha = if (isCollapsed) 1f else 0f
    // Reversing direction mid-fade retargets from the current alpha, so there is no jump.
    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(BG_FADE_MS),
        label = "about-toolbar-bg-alpha",
    )

    // Its height matches the foreground row, which is the status-bar inset plus TOOLBAR_HEIGHT_DP.
    // The alpha layer comes before the background, so the fill is drawn inside the faded layer.
    Box(
        modifier = modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .height(statusTop + TOOLBAR_HEIGHT_DP.dp)
            .graphicsLayer { this.alpha = alpha }
            .background(palette.pageBackground),
    )
}

/**
 * Back button, title and a trailing spacer laid out over the hero. Only the title's alpha depends
 * on collapse progress.
 */
@Composable
private fun BoxScope.AboutToolbarForeground(
    collapseProgress: () -> Float,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = rememberAboutPalette()
    Row(
        modifier = modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(TOOLBAR_HEIGHT_DP.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AboutIconButton(
            iconRes = R.drawable.ic_arrow_back_new,
            contentDescription = null,
            onClick = onBackClick,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.SuperLike_about_title),
            modifier = Modifier
                .weight(1f)
                .graphicsLayer { alpha = titleAlpha(collapseProgress()) },
            color = palette.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont,
            maxLines = 1,
        )
        // Balances the back button's width on the other side of the title.
        Spacer(Modifier.size(28.dp))
    }
}

/**
 * Maps [progress] (0..1) to a title alpha with a fade window:
 * - 0..[TITLE_FADE_START] → invisible.
 * - [TITLE_FADE_START]..1 → fade 0 → 1.
 */
private fun titleAlpha(progress: Float): Float {
    val start = TITLE_FADE_START
    // Example: progress 0.7 gives (0.7 − 0.4) / 0.6 = 0.5. At or below 0.4 the title is 0.
    // TITLE_FADE_START must stay below 1, or the divisor is zero or negative.
    return ((progress - start) / (1f - start)).coerceIn(0f, 1f)
}

@Composable
internal fun TransactionsEntryRow(onClick: () -> Unit) {
    val palette = rememberAboutPalette()
    AboutCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rounded accent square with a small white icon.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(palette.accent),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_tx_history),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Color.White,
                )
            }
            Text(
                text = stringResource(R.string.SuperLike_tx_about_row),
                modifier = Modifier.weight(1f),
                color = palette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = interFont,
            )
            Icon(
                painter = painterResource(R.drawable.ic_baseline_chevron_right_24),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = palette.textHint,
            )
        }
    }
}

@Composable
internal fun HelpCenterFooter(onClick: () -> Unit) {
    val palette = rememberAboutPalette()
    val prefix = stringResource(R.string.SuperLike_about_help_prefix)
    val link = stringResource(R.string.SuperLike_about_help_link)
    // Only the link part gets the accent colour and bold weight. The rest uses the Text's
    // secondary colour.
    val text = buildAnnotatedString {
        append(prefix)
        // Separates the prefix from the styled link text.
        append(' ')
        withStyle(
            SpanStyle(
                color = palette.accent,
                fontWeight = FontWeight.SemiBold,
            ),
        ) {
            append(link)
        }
    }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        color = palette.textSecondary,
        fontSize = 13.sp,
        fontFamily = interFont,
    )
}

/** Height of the hero stage below the toolbar. */
const val HERO_STAGE_HEIGHT_DP = 200

/** Height of the toolbar row, below the status bar. */
private const val TOOLBAR_HEIGHT_DP = 56

/**
 * Scroll distance of the first list item over which the collapse
 * progress goes from 0 to 1.
 */
private const val COLLAPSE_RANGE_DP = 140

/**
 * Collapse progress at or above which the toolbar bg is shown. Below
 * this threshold the toolbar bg is invisible (alpha=0) and the hero is
 * what the user sees through it.
 */
private const val COLLAPSE_BG_THRESHOLD = 0.95f

/** Fade duration (ms) for the toolbar bg's alpha animation. */
private const val BG_FADE_MS = 220

/**
 * Title fade window: the title starts fading in at this progress and
 * reaches full opacity at progress 1.
 */
private const val TITLE_FADE_START = 0.4f

/**
 * Z-stacking order (low → high) for the screen children.
 *
 * Hero overlay sits at base, the cards land in the middle band, and the
 * toolbar bg + fg are pinned above so they always cover the cards.
 */
private const val Z_HERO = 60f
/**
 * Only the relative order of these values matters. The cards must stay below both toolbar layers,
 * and the hero must stay below the cards.
 */
private const val Z_CARDS = 80f
private const val Z_TOOLBAR_BG = 90f
private const val Z_TOOLBAR_FG = 100f
