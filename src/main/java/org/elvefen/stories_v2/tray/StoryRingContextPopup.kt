/*
 * Shows a full-screen, focusable PopupWindow over the anchor's root view, with an OverlayView as
 * its content that draws the ring bitmap, name and menu items. show builds a window only when none
 * is tracked. dismiss plays the overlay's exit animation, and only then does finish close the
 * window. The window and dismissing fields are shared by show, dismiss, finish and the dismiss
 * listener.
 */
package org.elvefen.stories_v2.tray

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.core.view.OneShotPreDrawListener

/**
 * Контекстное меню кольца: полноэкранный PopupWindow с OverlayView поверх корня окна.
 */
class StoryRingContextPopup(
    private val anchor: View,
) {
    private val context = anchor.context
    private var window: PopupWindow? = null
    /**
     * Set while the exit animation runs, so repeated dismiss calls (OverlayView also gets dismiss
     * as a callback) start no second animation.
     */
    private var dismissing = false

    val isShowing: Boolean get() = window?.isShowing == true

    fun show(
        ringBitmap: Bitmap,
        ringScreenRect: Rect,
        name: String,
        items: List<StoryRingMenuItem>,
        onVisible: () -> Unit = {},
    ) {
        if (window != null) {
            // A show while a window is tracked is ignored; the bitmap is recycled because no
            // overlay will own it.
            ringBitmap.recycle()
            return
        }
        val overlay = OverlayView(context, ringBitmap, ringScreenRect, name, items, ::dismiss)
        val pop =
            PopupWindow(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                isClippingEnabled = false
                isFocusable = true
                isOutsideTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                animationStyle = 0
                setOnDismissListener {
                    overlay.recycle()
                    // Outside touches can close the window without dismiss, and the listener then
                    // clears state, but only for the window still tracked.
                    if (window === this) {
                        window = null
                        dismissing = false
                    }
                }
            }
        window = pop
        pop.showAtLocation(anchor.rootView, Gravity.NO_GRAVITY, 0, 0)
        // onVisible вызывается перед первой отрисовкой, если окно еще показано.
        OneShotPreDrawListener.add(overlay) { if (pop.isShowing) onVisible() }
        overlay.animateIn()
    }

    fun dismiss() {
        if (dismissing) return
        val w = window ?: return
        dismissing = true
        val overlay = w.contentView as? OverlayView
        if (overlay != null) {
            overlay.animateOut { finish(w) }
        } else {
            finish(w)
        }
    }

    private fun finish(w: PopupWindow) {
        // Fields are cleared before the window closes, so they are reset even if dismiss throws.
        window = null
        dismissing = false
        runCatching { w.dismiss() }
    }
}
