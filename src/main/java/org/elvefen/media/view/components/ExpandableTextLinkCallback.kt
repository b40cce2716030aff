package org.elvefen.media.view.components

/**
 * Host hooks: onRequestLayout fires on every animation frame, and onInvalidateNeeded fires on each
 * scroll step.
 */
interface ExpandableTextLinkCallback {
    fun onLinkClicked(url: String)
    fun onExpandChanged(expanded: Boolean)
    fun onAnimationStarted()
    fun onAnimationFinished()
    fun onRequestLayout()
    /** Called when the internal vertical scroll offset changes and the view needs to redraw. */
    fun onInvalidateNeeded()
}
