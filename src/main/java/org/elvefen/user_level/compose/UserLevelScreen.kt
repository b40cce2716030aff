/*
 * Renders the user-level bottom sheet as a column with top-rounded corners: a drag handle, a
 * header with a centered title and a close button, and a body chosen by the loading state.
 * UserLevelScreen creates the palette and one scroll state. That scroll state goes both to
 * BottomSheetScrollGate and to the loaded content, so they share a single scroll position. Loading
 * shows a shimmer, Error shows a message with a retry button, and Content wraps the data in
 * UserLevelUiState. The callbacks pass straight through to the controls that fire them.
 */
package org.elvefen.user_level.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.domain.model.UserLevel
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.ui.compose.BottomSheetScrollGate
import org.elvefen.user_level.state.UserLevelUiState
import org.thoughtcrime.securesms.R

/**
 * Radius for the sheet's top-start and top-end corners only; the bottom corners stay square.
 */
val SheetCorner = 18.dp

/**
 * Root of the user-level screen: drag handle + header + the body for the
 * current [LoadingUiState].
 */
@Composable
fun UserLevelScreen(
    state: LoadingUiState<UserLevel>,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onReplenish: () -> Unit,
    onConnectPremium: () -> Unit,
    onDraggableChanged: (Boolean) -> Unit,
) {
    val palette = rememberUserLevelPalette()
    // Created here rather than inside the content so that the gate and the content body read and
    // write the same scroll state.
    val scrollState = rememberScrollState()
    // Non-null only for the Content state, so the gate is told the body is scrollable only once
    // data has loaded; for Loading and Error it gets false.
    val content = state as? LoadingUiState.Content<UserLevel>
    BottomSheetScrollGate(
        scrollState = scrollState,
        contentScrollable = content != null,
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
        DragHandle(palette)
        Header(stringResource(R.string.UserLevel_title), palette, onClose)
        // weight(1f) gives the body all height left after the 20dp handle and the 48dp header.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The remember is keyed on state.data, so UserLevelUiState is rebuilt only when the
            // loaded data changes, not on every recomposition of this screen.
            when (state) {
                is LoadingUiState.Content -> UserLevelContent(
                    uiState = remember(state.data) { UserLevelUiState(state.data) },
                    palette = palette,
                    scrollState = scrollState,
                    onReplenish = onReplenish,
                    onConnectPremium = onConnectPremium,
                )
                LoadingUiState.Loading -> UserLevelShimmer(palette)
                LoadingUiState.Error -> ErrorState(palette, onRetry)
            }
        }
    }
}

@Composable
fun DragHandle(palette: UserLevelPalette) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A 36 by 5 dp pill, centered in the full-width 20dp strip, drawn in the hint color at
        // half alpha.
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(5.dp)
                .clip(CircleShape)
                .background(palette.textHint.copy(alpha = 0.5f)),
        )
    }
}

@Composable
fun ErrorState(palette: UserLevelPalette, onRetry: () -> Unit) {
    // Fills the body box and centers the message with the retry button 16dp below it, inset 32dp
    // on every side.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LvText(
            text = stringResource(R.string.UserLevel_error),
            color = palette.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            align = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        LvPillButton(
            label = stringResource(R.string.UserLevel_retry),
            palette = palette,
            onClick = onRetry,
        )
    }
}

@Composable
fun Header(
    title: String,
    palette: UserLevelPalette,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer balances the close X at the end so the title stays centered.
        Spacer(Modifier.size(28.dp))
        // weight(1f) makes the title take all the width between the 28dp spacer and the close
        // button, so long titles shrink this slot rather than pushing the button off the row.
        LvText(
            text = title,
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
            align = TextAlign.Center,
        )
        LvIconButton(iconRes = R.drawable.ic_x_20, palette = palette, onClick = onClose)
    }
}
