/*
 * Loads a TGS animation from a path and plays it in an RLottieImageView, either in a new
 * RLottieDrawable or in one the caller passes in. Each call launches a coroutine on the context's
 * lifecycle scope, or on a new main-thread scope with a SupervisorJob if the context is not a
 * LifecycleOwner. The Result of TGSLoader.loadJson is folded: success sets and plays the animation
 * on the main thread, while failure or cancellation shows a fallback emoji icon.
 */
package org.telegram.ui.Components

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.R

class TGSRequestBuilder(
    @JvmField val context: Context,
    @JvmField val path: String,
    @JvmField val name: String,
) {
    fun into(view: RLottieImageView) {
        val weakView = WeakReference(view)
        // With the lifecycle scope, the load is cancelled when the owner is destroyed, and the
        // cancellation branch below runs.
        val scope = (context as? LifecycleOwner)?.lifecycleScope 
            ?: CoroutineScope(Dispatchers.Main + SupervisorJob())
        
        scope.launch {
            // The view is checked only once, when the coroutine starts; if it is already
            // collected, nothing loads.
            val targetView = weakView.get() ?: return@launch
            try {
                TGSLoader.loadJson(path).fold(
                    onSuccess = { json ->
                        val width = targetView.width
                        val height = targetView.height
                        
                        // Create Drawable on background
                        val drawable = withContext(Dispatchers.Default) {
                            // The drawable is sized from the view's current width and height, so a
                            // view that has not been laid out yet gives zero. A failure here logs
                            // and yields null, and the view is then left unchanged.
                            try {
                                RLottieDrawable(json, name, width, height, false, null)
                            } catch (e: Exception) {
                                Log.e("TGSLoader", "Failed to create RLottieDrawable", e)
                                null
                            }
                        }

                        if (drawable != null) {
                            withContext(Dispatchers.Main) {
                                targetView.setAutoRepeat(true)
                                targetView.setAnimation(drawable)
                                targetView.playAnimation()
                            }
                        }
                    },
                    onFailure = { error ->
                        withContext(Dispatchers.Main) {
                            view.setImageResource(R.drawable.ic_fluent_emoji_hint_48_regular)
                        }
                        Log.e("TGSLoader", "Failed to load TGS: $path", error)
                    }
                )
            } catch (e: CancellationException) {
                // NonCancellable is needed because a cancelled coroutine would otherwise throw at
                // once on entering withContext, and the icon would never be set.
                withContext(NonCancellable + Dispatchers.Main) {
                    view.setImageResource(R.drawable.ic_fluent_emoji_hint_48_regular)
                }
                Log.w("TGSLoader", "Operation cancelled for $path", e)
            }
        }
    }
    
    fun into(drawable: RLottieDrawable, view: RLottieImageView) {
        val scope = (context as? LifecycleOwner)?.lifecycleScope 
            ?: CoroutineScope(Dispatchers.Main + SupervisorJob())

        scope.launch {
            try {
                // Here setJson runs in the launching coroutine's context rather than on
                // Dispatchers.Default, and auto-repeat is left as the drawable and view already
                // have it.
                TGSLoader.loadJson(path).fold(
                    onSuccess = { json ->
                        // Update the passed drawable with the new JSON
                        drawable.setJson(json, name)
                        
                        withContext(Dispatchers.Main) {
                            view.setAnimation(drawable)
                            view.playAnimation()
                        }
                    },
                    onFailure = { error ->
                        withContext(Dispatchers.Main) {
                            view.setImageResource(R.drawable.ic_fluent_emoji_hint_48_regular)
                        }
                        Log.e("TGSLoader", "Failed to load TGS: $path", error)
                    }
                )
            } catch (e: CancellationException) {
                // Coroutine was cancelled (e.g. scope destroyed)
                withContext(NonCancellable + Dispatchers.Main) {
                     view.setImageResource(R.drawable.ic_fluent_emoji_hint_48_regular)
                }
            }
        }
    }
}
