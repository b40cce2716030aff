/*
 * Unregisters the view tree and lifecycle listeners installed by the impression effect when that
 * effect leaves composition or its keys change.
 */
package org.elvefen.stories_v2.analytics

import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class StoryImpressionDisposable(
    private val observer: ViewTreeObserver,
    private val listener: ViewTreeObserver.OnPreDrawListener,
    private val focusListener: ViewTreeObserver.OnWindowFocusChangeListener,
    private val lifecycle: Lifecycle,
    private val lifecycleListener: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing a listener from a dead ViewTreeObserver throws, so those removals only run
        // while it is alive; the lifecycle observer is removed either way.
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(listener)
            observer.removeOnWindowFocusChangeListener(focusListener)
        }
        lifecycle.removeObserver(lifecycleListener)
    }
}
