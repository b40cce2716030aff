/*
 * Runs a three-screen sheet flow (package carousel, supporters list, post-send comment screen) in
 * its own NavHost. The carousel reports its measured height into a shared int state, and the other
 * two screens use it as a pixel baseline, or a fixed dp fallback until a height is known. A
 * non-null sentResult on a post with comments available replaces the carousel with the sent
 * screen. Back presses pop or close depending on the route. Every route change slides and fades,
 * with the direction reversed for pops.
 */
package org.elvefen.super_like.sheet.compose

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import org.elvefen.domain.model.Post
import org.elvefen.request.models.SuperLikeDonators
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.request.models.User
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.super_like.view_model.SuperLikeSendViewModel

/**
 * Navigation, popUpTo and the back handlers all match routes on these exact strings.
 */
private const val ROUTE_CAROUSEL = "sl_carousel"
private const val ROUTE_SUPPORTERS = "sl_supporters"
private const val ROUTE_SENT = "sl_sent"
/**
 * Baseline until the carousel reports a positive height. For example, at density 2.0 it becomes
 * 1040 px.
 */
private const val FALLBACK_BASELINE_DP = 520
/**
 * The fade runs 60 ms shorter than the slide, so content finishes fading before it stops moving.
 */
private const val SLIDE_DURATION_MS = 280
private const val FADE_DURATION_MS = 220

@Composable
fun SuperLikeSheetRoot(
    post: Post,
    sendState: LoadingUiState<SuperLikeGetPackagesResponse>,
    donatorsState: LoadingUiState<List<SuperLikeDonators>>,
    sending: Boolean,
    sentResult: SuperLikeSendViewModel.SentResult?,
    commentState: SuperLikeSendViewModel.CommentState,
    startSupporters: Boolean,
    onOpenAbout: () -> Unit,
    onOpenTopUp: () -> Unit,
    onSupportersEnter: () -> Unit,
    onUserClick: (User) -> Unit,
    onSendClick: (SuperLikePackages, Boolean) -> Unit,
    onSendComment: (String) -> Unit,
    onClose: () -> Unit,
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // Zero means "not measured yet", which selects the fallback below. The value survives
    // recomposition through remember.
    val carouselHeightPx = remember { mutableIntStateOf(0) }
    val fallbackBaselinePx = with(LocalDensity.current) {
        FALLBACK_BASELINE_DP.dp.toPx().toInt()
    }
    // Use the measured carousel height once known, otherwise a fixed fallback
    val effectiveBaselinePx = if (carouselHeightPx.intValue > 0) carouselHeightPx.intValue else fallbackBaselinePx

    // Keyed on sentResult, so it runs again only when the result changes. The route check stops a
    // repeat navigation while the sent screen is already showing. The inclusive popUpTo removes
    // the carousel, so the sent screen has nothing behind it.
    LaunchedEffect(sentResult) {
        if (sentResult != null && post.commentAvailable && currentRoute != ROUTE_SENT) {
            navController.navigate(ROUTE_SENT) {
                popUpTo(ROUTE_CAROUSEL) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // When supporters is the start destination there is no earlier entry to pop, so back closes
    // the whole sheet instead.
    BackHandler(enabled = currentRoute == ROUTE_SUPPORTERS) {
        if (navController.previousBackStackEntry != null) navController.popBackStack() else onClose()
    }
    // Back from the sent screen always closes, because the carousel was popped on the way in.
    BackHandler(enabled = currentRoute == ROUTE_SENT) {
        onClose()
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        SLHandle()
        NavHost(
            navController = navController,
            startDestination = if (startSupporters) ROUTE_SUPPORTERS else ROUTE_CAROUSEL,
            modifier = Modifier.fillMaxWidth(),
            enterTransition = { slideEnter(AnimatedContentTransitionScope.SlideDirection.Start) },
            exitTransition = { slideExit(AnimatedContentTransitionScope.SlideDirection.Start) },
            popEnterTransition = { slideEnter(AnimatedContentTransitionScope.SlideDirection.End) },
            popExitTransition = { slideExit(AnimatedContentTransitionScope.SlideDirection.End) },
        ) {
            composable(ROUTE_CAROUSEL) {
                SuperLikeCarouselScreen(
                    state = CarouselUiState(post, sendState, sending),
                    onInfoClick = onOpenAbout,
                    onSupportersClick = { navController.navigate(ROUTE_SUPPORTERS) },
                    onReplenishClick = onOpenTopUp,
                    onSendClick = onSendClick,
                    onCloseClick = onClose,
                    onHeightChanged = { carouselHeightPx.intValue = it },
                )
            }
            composable(ROUTE_SUPPORTERS) {
                // The Unit key fires this once each time the destination enters composition, such
                // as on every navigate to supporters, not on recomposition.
                LaunchedEffect(Unit) { onSupportersEnter() }
                SuperLikeSupportersScreen(
                    state = SupportersUiState(
                        isMyContent = post.isSelf,
                        ui = donatorsState,
                    ),
                    topInsetPx = effectiveBaselinePx,
                    onBackClick = {
                        if (navController.previousBackStackEntry != null) navController.popBackStack() else onClose()
                    },
                    onUserClick = onUserClick,
                )
            }
            composable(ROUTE_SENT) {
                SuperLikeSentScreen(
                    commentState = commentState,
                    heightPx = effectiveBaselinePx,
                    onSendComment = onSendComment,
                    onClose = onClose,
                )
            }
        }
    }
}

/**
 * Forward navigation passes Start and pops pass End, so pushed screens come in from one side and
 * pop back the other way.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.slideEnter(
    direction: AnimatedContentTransitionScope.SlideDirection,
): EnterTransition = slideIntoContainer(direction, animationSpec = tween(SLIDE_DURATION_MS)) +
    fadeIn(animationSpec = tween(FADE_DURATION_MS))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.slideExit(
    direction: AnimatedContentTransitionScope.SlideDirection,
): ExitTransition = slideOutOfContainer(direction, animationSpec = tween(SLIDE_DURATION_MS)) +
    fadeOut(animationSpec = tween(FADE_DURATION_MS))
