/*
 * Shows a paged list of super-like transactions on three filter pages, with an app bar, a tab row
 * and a horizontal pager that share one PagerState. The caller supplies transactionsFor, which
 * returns a Flow of PagingData for a given filter. Each pager page remembers its flow and collects
 * it into LazyPagingItems. TransactionsPage uses the refresh and append load states to choose
 * between a shimmer, a full-screen error, empty text or the list. In the list, header items split
 * entries into groups, and each entry checks its neighbours to learn whether it opens or closes
 * its group.
 */
package org.elvefen.super_like.transactions.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.domain.model.SuperLikeTransactionFilter
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.about.compose.rememberAboutPalette
import org.elvefen.super_like.transactions.state.TxListItem
import org.thoughtcrime.securesms.R

/**
 * Order matters here: a pair's position is both its tab index and its pager page, and its filter
 * is also the pager page key.
 */
private val TX_TABS: List<Pair<SuperLikeTransactionFilter, Int>> = listOf(
  SuperLikeTransactionFilter.ALL to R.string.SuperLike_tx_filter_all,
  SuperLikeTransactionFilter.INCOMING to R.string.SuperLike_tx_filter_incoming,
  SuperLikeTransactionFilter.OUTGOING to R.string.SuperLike_tx_filter_outgoing
)

/**
 * Wires the tabs and the pager to one PagerState, so a swipe moves the tab highlight and a tab
 * click scrolls the pager.
 */
@Composable
fun SuperLikeTransactionsScreen(
  transactionsFor: (SuperLikeTransactionFilter) -> Flow<PagingData<TxListItem>>,
  onTransactionClick: (SuperLikeTransaction) -> Unit,
  onBack: () -> Unit
) {
  val palette = rememberAboutPalette()
  // The page count comes from TX_TABS, so adding a pair adds both a tab and a page.
  val pagerState = rememberPagerState(pageCount = { TX_TABS.size })
  // Tab clicks need this scope because animateScrollToPage is a suspend call and cannot run inside
  // a plain click lambda.
  val scope = rememberCoroutineScope()

  // Only the status bar inset is applied here; TxList adds the navigation bar inset as list
  // padding, so rows can scroll behind that bar.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(palette.pageBackground)
      .windowInsetsPadding(WindowInsets.statusBars)
  ) {
    TxAppBar(onBack = onBack, palette = palette)

    // targetPage, not currentPage, so the highlight jumps to the destination as soon as a swipe or
    // animation starts.
    TxFilterTabs(
      selectedIndex = pagerState.targetPage,
      onTabClick = { index -> scope.launch { pagerState.animateScrollToPage(index) } },
      palette = palette
    )

    // weight(1f) gives the pager all the height left below the app bar and the tabs.
    HorizontalPager(
      state = pagerState,
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      key = { TX_TABS[it].first }
    ) { page ->
      val pagingFlow = remember(page) {
        // remember(page) keeps one flow per page across recompositions. Calling transactionsFor on
        // every recomposition would hand collectAsLazyPagingItems a new flow and restart paging. A
        // page that leaves composition loses this value and calls transactionsFor again when it
        // comes back.
        transactionsFor(TX_TABS[page].first)
      }
      TransactionsPage(
        items = pagingFlow.collectAsLazyPagingItems(),
        palette = palette,
        onTransactionClick = onTransactionClick
      )
    }
  }
}

/**
 * Draws the loaded list and then an append footer: a spinner while the next page loads, or a retry
 * pill if that load failed.
 */
@Composable
private fun TxList(
  items: LazyPagingItems<TxListItem>,
  palette: AboutPalette,
  onTransactionClick: (SuperLikeTransaction) -> Unit
) {
  // Example: with a 48dp navigation bar, the bottom padding is 72dp, so the last row and footer
  // can scroll clear of the bar.
  val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(
      top = 4.dp,
      bottom = bottomInset + 24.dp
    )
  ) {
    // The content type is the item's class, so headers and entries are recycled separately. Keys
    // come from keyOf.
    items(
      count = items.itemCount,
      key = items.itemKey { keyOf(it) },
      contentType = items.itemContentType { it::class }
    ) { index ->
      TxListRow(
        items = items,
        index = index,
        palette = palette,
        onTransactionClick = onTransactionClick
      )
    }

    // Nothing is added when the append state is NotLoading, whether or not the end of pagination
    // has been reached.
    val appendState = items.loadState.append
    when (appendState) {
      is LoadState.Loading -> item { TxAppendSpinner(palette = palette) }
      is LoadState.Error -> item { TxAppendRetry(palette = palette, onRetry = items::retry) }
      else -> Unit
    }
  }
}

/**
 * Chooses the page body from the load states. refresh Loading gives the shimmer, even if items are
 * already loaded. refresh Error gives the full-screen error. Otherwise it shows the list when
 * there are items, the empty text when append reports end of pagination, and the shimmer in all
 * other cases.
 */
@Composable
private fun TransactionsPage(
  items: LazyPagingItems<TxListItem>,
  palette: AboutPalette,
  onTransactionClick: (SuperLikeTransaction) -> Unit
) {
  Box(modifier = Modifier.fillMaxSize()) {
    when (items.loadState.refresh) {
      is LoadState.Loading -> TxShimmerList(palette = palette)
      is LoadState.Error -> TxFullError(palette = palette, onRetry = items::retry)
      else -> when {
        items.itemCount > 0 -> TxList(items, palette, onTransactionClick)
        // Example: refresh NotLoading with 0 items and an append state that has not reached the
        // end means nothing has loaded yet, so the shimmer is shown rather than the empty text.
        items.loadState.append.endOfPaginationReached -> TxEmpty(palette = palette)
        else -> TxShimmerList(palette = palette)
      }
    }
  }
}

/**
 * The tab row sits over a full-width hairline separator.
 */
@Composable
private fun TxFilterTabs(
  selectedIndex: Int,
  onTabClick: (Int) -> Unit,
  palette: AboutPalette
) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .background(palette.pageBackground)
  ) {
    // This box is drawn before the Row, so the selected tab's 2dp indicator is painted on top of
    // this 0.5dp line at the bottom edge.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .align(Alignment.BottomCenter)
        .height(0.5.dp)
        .background(palette.separator)
    )
    Row(
      modifier = Modifier.padding(start = 8.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      TX_TABS.forEachIndexed { index, pair ->
        val label = stringResource(pair.second)
        TxFilterTab(
          label = label,
          isSelected = index == selectedIndex,
          palette = palette,
          onClick = { onTabClick(index) }
        )
      }
    }
  }
}

/**
 * A label with an underline that is exactly as wide as the padded text.
 */
@Composable
private fun TxFilterTab(
  label: String,
  isSelected: Boolean,
  palette: AboutPalette,
  onClick: () -> Unit
) {
  val color = if (isSelected) palette.textPrimary else palette.textSecondary
  val weight = if (isSelected) FontWeight.Bold else FontWeight.Medium
  // IntrinsicSize.Max sizes the Column to its widest child, the padded Text. The underline's
  // fillMaxWidth then matches the label rather than the whole row.
  Column(
    modifier = Modifier
      .width(IntrinsicSize.Max)
      .clickable(onClick = onClick),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = label,
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
      color = color,
      fontSize = 15.sp,
      fontWeight = weight,
      fontFamily = interFont
    )
    // The transparent bar on unselected tabs keeps every tab the same height, so selection does
    // not shift the layout.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(2.dp)
        .background(if (isSelected) palette.textPrimary else Color.Transparent)
    )
  }
}

/**
 * A 56dp bar with a circular back button and the screen title.
 */
@Composable
private fun TxAppBar(
  onBack: () -> Unit,
  palette: AboutPalette
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 14.dp)
      .height(56.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(palette.iconButtonBackground)
        .clickable(onClick = onBack),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(R.drawable.ic_arrow_back_new),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = palette.textSecondary
      )
    }

    Text(
      text = stringResource(R.string.SuperLike_tx_title),
      color = palette.textPrimary,
      fontSize = 19.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = interFont
    )
  }
}

/**
 * Pill button shared by the full error and append retry states.
 */
@Composable
private fun TxPillButton(
  label: String,
  palette: AboutPalette,
  onClick: () -> Unit
) {
  // clip comes before background and clickable, so both the fill and the touch ripple are
  // circular. padding comes after clickable, so the padded area also takes touches.
  Box(
    modifier = Modifier
      .clip(CircleShape)
      .background(palette.accent)
      .clickable(onClick = onClick)
      .padding(horizontal = 18.dp, vertical = 9.dp),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = label,
      color = palette.onAccent,
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = interFont
    )
  }
}

/**
 * Shown only when refresh has finished, there are no items and append has reached the end of
 * pagination.
 */
@Composable
private fun TxEmpty(palette: AboutPalette) {
  Box(
    modifier = Modifier
      .fillMaxSize()
      .padding(32.dp),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = stringResource(R.string.SuperLike_tx_empty),
      color = palette.textSecondary,
      fontSize = 15.sp,
      fontWeight = FontWeight.Medium,
      fontFamily = interFont,
      textAlign = TextAlign.Center
    )
  }
}

/**
 * Full-page error for a failed refresh; retry goes through LazyPagingItems.retry.
 */
@Composable
private fun TxFullError(
  palette: AboutPalette,
  onRetry: () -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(32.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = stringResource(R.string.SuperLike_tx_error),
      color = palette.textSecondary,
      fontSize = 15.sp,
      fontWeight = FontWeight.Medium,
      fontFamily = interFont,
      textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(16.dp))
    TxPillButton(
      label = stringResource(R.string.SuperLike_tx_retry),
      palette = palette,
      onClick = onRetry
    )
  }
}

/**
 * Footer row shown while the next page is being appended.
 */
@Composable
private fun TxAppendSpinner(palette: AboutPalette) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(20.dp),
    contentAlignment = Alignment.Center
  ) {
    CircularProgressIndicator(
      modifier = Modifier.size(22.dp),
      color = palette.accent,
      strokeWidth = 2.dp
    )
  }
}

/**
 * Footer row shown when an append load failed; the pill calls LazyPagingItems.retry.
 */
@Composable
private fun TxAppendRetry(
  palette: AboutPalette,
  onRetry: () -> Unit
) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp),
    contentAlignment = Alignment.Center
  ) {
    TxPillButton(
      label = stringResource(R.string.SuperLike_tx_retry),
      palette = palette,
      onClick = onRetry
    )
  }
}

private const val SHIMMER_ROWS = 11

/**
 * A fixed column of placeholder rows, used whenever the page body has no list to show.
 */
@Composable
private fun TxShimmerList(palette: AboutPalette) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(top = 12.dp),
    horizontalAlignment = Alignment.Start
  ) {
    // Only row 0 is marked first and only row 10 is marked last, so the placeholders render as one
    // group.
    repeat(SHIMMER_ROWS) { i ->
      TxRowShimmer(
        palette,
        i == 0,
        i == SHIMMER_ROWS - 1
      )
    }
  }
}

// Stable list key: the transaction id for entries, the group's hash for headers.
private fun keyOf(item: TxListItem): Any = when (item) {
  is TxListItem.Header -> "header_${item.group.hashCode()}"
  is TxListItem.Entry -> item.transaction.id
}

/**
 * peek reads without telling paging that the index was accessed, so this check does not trigger
 * loads. Example: for [Header, Entry, Entry], index 1 is first and index 2 is not. An unloaded
 * previous item (null) is not a Header, so it gives false.
 */
private fun LazyPagingItems<TxListItem>.isFirstInGroup(index: Int): Boolean =
  index == 0 || peek(index - 1) is TxListItem.Header

/**
 * True when there is no next index, when the next item is not loaded (peek returns null), or when
 * the next item is a Header. Example: with itemCount 3, index 2 has next 3, which is not below 3,
 * so it is last.
 */
private fun LazyPagingItems<TxListItem>.isLastInGroup(index: Int): Boolean =
  (index + 1).let { next -> if (next < itemCount) peek(next) else null } == null ||
    peek(index + 1) is TxListItem.Header

/**
 * One row of the paged list: a date header, a transaction inside its group card, or a shimmer
 * placeholder while the item is not loaded yet.
 */
@Composable
private fun TxListRow(
  items: LazyPagingItems<TxListItem>,
  index: Int,
  palette: AboutPalette,
  onTransactionClick: (SuperLikeTransaction) -> Unit
) {
  // Indexing with get, unlike peek, records this access with paging, which can trigger loading of
  // nearby pages while scrolling.
  when (val item = items[index]) {
    is TxListItem.Header -> TxDateHeader(item.group, palette)
    is TxListItem.Entry -> TxRow(
      transaction = item.transaction,
      palette = palette,
      isFirst = items.isFirstInGroup(index),
      isLast = items.isLastInGroup(index),
      onClick = { onTransactionClick(item.transaction) }
    )
    // A null item is a placeholder that is not loaded yet. It is drawn as a plain shimmer row with
    // neither flag set.
    null -> TxRowShimmer(palette, isFirst = false, isLast = false)
  }
}
