/*
 * Builds a bottom-sheet screen that shows a loading, error or content state. The palette and the
 * scroll state are created here. The scroll state goes both to BottomSheetScrollGate, which
 * reports through onDraggableChanged, and to the content, so both read one scroll position. A drag
 * handle and header sit above a weighted box that switches on the LoadingUiState.
 */
package org.elvefen.user_level.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import org.elvefen.domain.model.OtherUserLevel
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.ui.compose.BottomSheetScrollGate
import org.elvefen.user_level.state.OtherUserLevelUiState

@Composable
internal fun OtherUserLevelScreen(
    title: String,
    state: LoadingUiState<OtherUserLevel>,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onReplenish: () -> Unit,
    onConnectPremium: () -> Unit,
    onDraggableChanged: (Boolean) -> Unit,
) {
    val palette = rememberUserLevelPalette()
    val scrollState = rememberScrollState()
    // Only Content attaches scrollState to a scrolling body, so the other states are reported as
    // not scrollable.
    val hasContent = state is LoadingUiState.Content

    BottomSheetScrollGate(
        scrollState = scrollState,
        contentScrollable = hasContent,
        onDraggableChanged = onDraggableChanged,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(topStart = SheetCorner, topEnd = SheetCorner))
            .background(palette.page),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DragHandle(palette = palette)
        Header(title = title, palette = palette, onClose = onClose)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            when (state) {
                is LoadingUiState.Content -> {
                    // Keyed on state.data, the wrapper is rebuilt only when the data changes and
                    // is reused across other recompositions.
                    val uiState = remember(state.data) { OtherUserLevelUiState(state.data) }
                    OtherUserLevelContent(
                        uiState = uiState,
                        palette = palette,
                        scrollState = scrollState,
                        onReplenish = onReplenish,
                        onConnectPremium = onConnectPremium,
                    )
                }
                // Loading and Error carry no data, and the error view only offers a retry.
                LoadingUiState.Loading -> UserLevelShimmer(palette = palette)
                LoadingUiState.Error -> ErrorState(palette = palette, onRetry = onRetry)
            }
        }
    }
}
