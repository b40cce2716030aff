/*
 * Reports one impression per key once at least half of a composable's area lies within the window
 * while its view is shown, focused and resumed. The modifier stores layout coordinates in a shared
 * StoryImpressionPosition, and a pre-draw listener checks them on each frame. Focus and resume
 * events request a redraw so the check runs again. A new key, view or lifecycle disposes the
 * listeners and starts over with a fresh fired flag.
 */
package org.elvefen.stories_v2.analytics

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

fun Modifier.storyImpression(key: String, onVisible: () -> Unit): Modifier = composed {
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The listener always calls the latest onVisible without being re-registered when the lambda
    // changes.
    val currentOnVisible by rememberUpdatedState(onVisible)
    val position = remember { StoryImpressionPosition() }
    DisposableEffect(view, lifecycle, key) {
        observeImpressions(view, lifecycle, position) { currentOnVisible() }
    }
    // Coordinates stay null until the first placement, so the pre-draw check skips those frames.
    onGloballyPositioned { position.coordinates = it }
}

// Fires once when at least half of the element's area is visible in the window.
private fun DisposableEffectScope.observeImpressions(
    view: View,
    lifecycle: Lifecycle,
    position: StoryImpressionPosition,
    onVisible: () -> Unit,
): DisposableEffectResult {
    val observer = view.viewTreeObserver
    var fired = false
    val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        if (hasFocus && !fired) view.postInvalidateOnAnimation()
    }
    val lifecycleListener = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && !fired) view.postInvalidateOnAnimation()
    }
    val listener = ViewTreeObserver.OnPreDrawListener {
        val coordinates = position.coordinates
        if (
            !fired && view.isShown && view.hasWindowFocus() &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            coordinates?.isAttached == true
        ) {
            val bounds = coordinates.boundsInWindow()
            val size = coordinates.size
            val area = size.width.toLong() * size.height
            // For a 200×100 element, the area is 20000. Bounds clipped to 200×60 give 12000, which
            // is at least 10000, so it fires. A zero-size element never fires.
            if (area > 0L && (bounds.width * bounds.height) >= area / 2f) {
                fired = true
                onVisible()
            }
        }
        // Returning true lets the frame draw normally.
        true
    }
    observer.addOnPreDrawListener(listener)
    observer.addOnWindowFocusChangeListener(focusListener)
    lifecycle.addObserver(lifecycleListener)
    return StoryImpressionDisposable(observer, listener, focusListener, lifecycle, lifecycleListener)
}
