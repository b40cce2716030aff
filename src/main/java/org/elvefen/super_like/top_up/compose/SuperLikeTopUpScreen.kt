/*
 * Renders the body of a bottom sheet for buying super-like packs, built from a loading state of
 * packages and the current balance, and works out a savings badge for each pack. The top-level
 * composable finds the selected pack in the loaded data and shares one scroll state with
 * BottomSheetScrollGate. It stacks a drag handle, a title bar, a weighted scrolling column and a
 * footer. PacksSection shows shimmer rows, an error row or pack rows depending on the state. For
 * loaded packs it computes one base rate with basePerCoin and passes it to savingsPercent for
 * every row.
 */
package org.elvefen.super_like.top_up.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.about.compose.rememberAboutPalette
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.ui.compose.BottomSheetScrollGate
import org.thoughtcrime.securesms.R

/**
 * Super-like top-up sheet body.
 *
 * Layout:
 *  - Drag-handle pill
 *  - Centered title bar with a round close button on the trailing edge
 *  - Compact balance banner
 *  - Eyebrow label + grouped pack list
 *  - Sticky CTA pinned to the bottom
 *
 * The balance banner and the pack list scroll together while the CTA
 * stays pinned. Tapping a row reports the pack id through
 * [onPackSelected]. On a failed load only the pack-list region swaps
 * to an inline error message; the rest of the sheet stays usable.
 */
@Composable
fun SuperLikeTopUpScreen(
  state: LoadingUiState<SuperLikeGetPackagesResponse>,
  balance: Int,
  onPackSelected: (String) -> Unit,
  onBuyClick: () -> Unit,
  onClose: () -> Unit,
  onDraggableChanged: (Boolean) -> Unit
) {
  val palette = rememberAboutPalette()
  val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
  // Content is null for Loading and Error. In those states packs is empty and selectedPack is
  // null, so the footer button is disabled.
  val content = (state as? LoadingUiState.Content)?.data
  val packs = content?.packs.orEmpty()
  // Selection is read from the isSelected flags that come back in the state. If several packs are
  // flagged, the earliest one in the list wins.
  val selectedPack = packs.firstOrNull { it.isSelected }

  // The same scrollState drives the inner verticalScroll and is handed to the gate, so the gate
  // watches the scroll position of the region that actually scrolls.
  val scrollState = rememberScrollState()
  BottomSheetScrollGate(
    scrollState = scrollState,
    contentScrollable = state is LoadingUiState.Content,
    onDraggableChanged = onDraggableChanged
  )

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(topStart = SHEET_CORNER, topEnd = SHEET_CORNER))
      .background(palette.pageBackground),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    DragHandle(palette = palette)
    TitleBar(palette = palette, onClose = onClose)
    // weight(1f, fill = false) lets this column shrink to its content when it is short. When it is
    // tall, it takes only the height left after the unweighted footer, so the footer is never
    // pushed off the sheet and the column scrolls instead.
    Column(
      modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(scrollState).padding(
        horizontal = 16.dp,
        vertical = 4.dp
      ),
      verticalArrangement = Arrangement.spacedBy(BalanceBannerGap),
      horizontalAlignment = Alignment.Start
    ) {
      TopUpCompactBalance(
        balance = balance,
        palette = palette
      )
      PacksSection(
        state = state,
        palette = palette,
        onPackSelected = onPackSelected
      )
    }
    // The footer sits outside the scrolling column, which is what keeps the buy button pinned
    // while the banner and list scroll.
    Footer(
      palette = palette,
      bottomInset = bottomInset,
      selectedPack = selectedPack,
      onBuyClick = onBuyClick
    )
  }
}

/**
 * Sticky footer pinned to the bottom of the sheet. Holds the primary
 * "Buy" CTA on a [palette.pageBackground] surface. Without a selected
 * pack the button is disabled and its container is faded to
 * [DISABLED_ALPHA].
 */
@Composable
private fun Footer(
  palette: AboutPalette,
  bottomInset: Dp,
  selectedPack: SuperLikePackages?,
  onBuyClick: () -> Unit
) {
  // The navigation-bar inset is added to the bottom padding so the button clears the system bar.
  Box(
    modifier = Modifier.fillMaxWidth().background(palette.pageBackground).padding(
        start = 16.dp,
        end = 16.dp,
        top = 16.dp,
        bottom = 16.dp + bottomInset
      ),
    contentAlignment = Alignment.TopStart
  ) {
    Button(
      onClick = onBuyClick,
      modifier = Modifier.fillMaxWidth().height(BUTTON_HEIGHT),
      enabled = selectedPack != null,
      shape = RoundedCornerShape(BUTTON_RADIUS),
      colors = ButtonDefaults.buttonColors(
        containerColor = palette.accent,
        contentColor = palette.onAccent,
        disabledContainerColor = palette.accent.copy(alpha = DISABLED_ALPHA),
        disabledContentColor = palette.onAccent
      )
    ) {
      // The label is chosen in this order: store price, then local price, then the title. For
      // example, a 50-pack with a store price uses the store string with 50 and that price.
      // Without a store price it uses quantity, priceTmt and currency. With no pack selected it
      // falls back to the title text.
      val label = selectedPack?.let {
        it.formattedStorePrice?.let { storePrice ->
          stringResource(
            id = R.string.SuperLike_topup_cta_store,
            it.quantity,
            storePrice
          )
        } ?: stringResource(
          id = R.string.SuperLike_topup_cta,
          it.quantity,
          it.priceTmt,
          it.currency
        )
      } ?: stringResource(R.string.SuperLike_topup_title)
      Text(
        text = label,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFont
      )
    }
  }
}

@Composable
private fun DragHandle(palette: AboutPalette) {
  Box(
    modifier = Modifier.fillMaxWidth().height(HANDLE_AREA),
    contentAlignment = Alignment.Center
  ) {
    // This is a 36 by 5 dp pill at half the hint colour's opacity, centred in the 20 dp handle
    // area.
    Box(
      modifier = Modifier.width(HANDLE_W).height(HANDLE_H).clip(CircleShape)
        .background(palette.textHint.copy(alpha = HANDLE_ALPHA))
    )
  }
}

@Composable
private fun TitleBar(
  palette: AboutPalette,
  onClose: () -> Unit
) {
  // Centered title with the close button on the trailing edge; the leading spacer balances it.
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(TITLE_BAR_HEIGHT),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // This spacer is the same size as the close button, so the weighted title is centred across
    // the full row and not just the space left of the button.
    Spacer(Modifier.size(CLOSE_SIZE))
    Text(
      text = stringResource(R.string.SuperLike_topup_title),
      modifier = Modifier.weight(1f),
      color = palette.textPrimary,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = interFont,
      textAlign = TextAlign.Center
    )
    // The tappable area is the whole 28 dp clipped circle, not just the 14 dp icon.
    Box(
      modifier = Modifier.size(CLOSE_SIZE).clip(CircleShape)
        .background(palette.iconButtonBackground).clickable(onClick = onClose),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(R.drawable.ic_x_20),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = palette.textSecondary
      )
    }
  }
}

@Composable
private fun PacksSection(
  state: LoadingUiState<SuperLikeGetPackagesResponse>,
  palette: AboutPalette,
  onPackSelected: (String) -> Unit
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Text(
      text = stringResource(R.string.SuperLike_topup_picker_eyebrow).uppercase(),
      modifier = Modifier.padding(
          horizontal = 8.dp,
          vertical = 8.dp
        ),
      color = palette.textSecondary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Normal,
      fontFamily = interFont,
      letterSpacing = 0.6.sp
    )
    Column(
      modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CARD_RADIUS))
        .background(palette.cardBackground),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      when (state) {
        // While loading, a fixed number of placeholder rows stand in for the list, so the card
        // keeps roughly its final height.
        LoadingUiState.Loading -> repeat(SHIMMER_ROW_COUNT) { TopUpPackRowShimmer() }

        LoadingUiState.Error -> ErrorRow(palette = palette)

        is LoadingUiState.Content -> {
          val packs = state.data.packs
          // The base rate is computed once for the whole list, so every row is compared against
          // the same first pack.
          val basePerCoin = basePerCoin(packs)
          packs.forEachIndexed { index, pack ->
            val discount = savingsPercent(
              pack = pack,
              basePerCoin = basePerCoin
            )
            // isLast is true only for the final pack in the list.
            val isLast = index == packs.lastIndex
            TopUpPackRow(
              pack = pack,
              savingsPercent = discount,
              isLast = isLast,
              palette = palette,
              onClick = { onPackSelected(pack.id) }
            )
          }
        }
      }
    }
  }
}

@Composable
private fun ErrorRow(palette: AboutPalette) {
  Text(
    text = stringResource(R.string.SuperLike_topup_failed),
    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
    color = palette.textSecondary,
    fontSize = 14.sp,
    fontFamily = interFont,
    textAlign = TextAlign.Center
  )
}

/**
 * Per-coin base rate used to compute savings deltas, taken from the
 * first pack as `priceTmt / quantity`. When any pack has a
 * [SuperLikePackages.formattedStorePrice] the delta math is meaningless,
 * so we return 0 to disable the badge.
 */
private fun basePerCoin(packs: List<SuperLikePackages>): Float {
  // One store-priced pack turns off the badge for every pack, not just for that one.
  if (packs.any { it.formattedStorePrice != null }) return 0f
  val cheapest = packs.firstOrNull() ?: return 0f
  // This guard avoids dividing by zero or by a negative quantity. A zero result also disables
  // every badge.
  if (cheapest.quantity <= 0) return 0f
  return cheapest.priceTmt.toFloat() / cheapest.quantity.toFloat()
}

private fun savingsPercent(
  pack: SuperLikePackages,
  basePerCoin: Float
): Int {
  // A base of zero covers every disabled case at once: store prices, an empty list, or a bad first
  // pack.
  if (basePerCoin <= 0f) return 0
  if (pack.quantity <= 0) return 0
  val perCoin = pack.priceTmt.toFloat() / pack.quantity.toFloat()
  // Example: the first pack costs 100 for 10, so the base is 10 per coin. A pack costing 450 for
  // 50 is 9 per coin, so ratio = 1 - 9/10 = 0.1, which gives 10 percent.
  val ratio = 1f - (perCoin / basePerCoin)
  // A pack dearer per coin than the base gives a negative ratio, for example 12 per coin gives
  // -20, which is clamped to 0. The first pack itself always gets 0.
  return (ratio * 100f).roundToInt().coerceAtLeast(0)
}

private val SHEET_CORNER = 18.dp
private val HANDLE_AREA = 20.dp
private val HANDLE_W = 36.dp
private val HANDLE_H = 5.dp
private val TITLE_BAR_HEIGHT = 48.dp
/**
 * This size is shared by the leading spacer and the close button. Changing it for one without the
 * other moves the title off centre.
 */
private val CLOSE_SIZE = 28.dp

private val CARD_RADIUS = 18.dp
/**
 * This is the vertical gap between the balance banner and the pack section inside the scrolling
 * column.
 */
private val BalanceBannerGap = 14.dp
private val BUTTON_HEIGHT = 50.dp
private val BUTTON_RADIUS = 14.dp
/**
 * Only the disabled container colour is faded. The disabled label keeps the full onAccent colour.
 */
private const val DISABLED_ALPHA = 0.4f
private const val HANDLE_ALPHA = 0.5f
/**
 * This is the number of shimmer rows shown while the packs load.
 */
private const val SHIMMER_ROW_COUNT = 7
