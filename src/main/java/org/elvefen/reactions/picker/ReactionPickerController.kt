package org.elvefen.reactions.picker

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup
import org.elvefen.content_base.state.ReactionCatalogState
import org.elvefen.domain.model.Reaction

/**
 * Оркестратор picker-оверлея. Держит не больше одного [ReactionPickerOverlay]
 * на Activity: показывает, доставляет реакцию в onSelected и убирает
 * оверлей после закрытия.
 *
 * Якорь приходит уже в screen-координатах ([anchorScreenRect]); оверлей
 * добавляется в decorView Activity.
 */
class ReactionPickerController(
    private val activity: Activity,
) {
    private var overlay: ReactionPickerOverlay? = null

    val isShowing: Boolean get() = overlay != null

    /**
     * Показать picker. Предыдущий оверлей, если он есть, убирается сразу.
     */
    fun show(
        anchorScreenRect: Rect,
        placement: ReactionPickerOverlay.Placement,
        initialState: ReactionCatalogState,
        onSelected: (Reaction) -> Unit,
        onRetry: () -> Unit,
    ) {
        // Removes the previous overlay immediately, without going through its own dismiss, so
        // there is never more than one overlay on the decorView.
        dismissNow()
        // If decorView is not a ViewGroup, nothing is shown and isShowing stays false.
        val root = activity.window.decorView as? ViewGroup ?: return
        val view = ReactionPickerOverlay(activity).apply {
            this.onSelected = onSelected
            this.onRetry = onRetry
            // Removes this exact view. A late callback from a replaced overlay then cannot clear
            // the newer one.
            this.onDismissed = { removeOverlay(this) }
        }
        root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.setCatalog(initialState)
        view.show(anchorScreenRect, placement)
        overlay = view
    }

    /**
     * Обновить состояние каталога у показанного оверлея.
     */
    fun updateCatalog(state: ReactionCatalogState) {
        overlay?.setCatalog(state)
    }

    fun dismiss() {
        // Goes through the overlay's own dismiss. The field is cleared only when onDismissed runs,
        // so isShowing stays true until then.
        overlay?.dismiss()
    }

    private fun dismissNow() {
        overlay?.let { removeOverlay(it) }
    }

    private fun removeOverlay(view: ReactionPickerOverlay) {
        (view.parent as? ViewGroup)?.removeView(view)
        // The identity check keeps a stale overlay's removal from dropping the reference to the
        // current one.
        if (overlay === view) overlay = null
    }
}
