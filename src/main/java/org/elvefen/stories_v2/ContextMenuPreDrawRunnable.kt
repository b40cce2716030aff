/*
 * Reports to the viewer ViewModel's analytics that the story context menu opened, with whether the
 * story is the viewer's own and which save, anonymous and notify items the menu state shows.
 */
package org.elvefen.stories_v2

import android.view.View
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.view.components.StoryContextMenu

/** Emits the context-menu open event once the popup has actually been positioned. */
private class ContextMenuPreDrawRunnable(
    private val view: View,
    private val menu: StoryContextMenu,
    private val fragment: StoriesViewerFragment,
    private val isAuthor: Boolean,
    private val menuState: StoryContextMenu.State,
) : Runnable {
    override fun run() {
        // Sends nothing if the popup is no longer showing by the time this runs, so a menu
        // dismissed first logs no open.
        if (!menu.isShowing) return
        // Lock flags are sent as null for hidden items, so a lock value is reported only alongside
        // a visible item.
        fragment.viewerViewModel.analytics.send(
            StoryAnalyticsEvent.MENU_OPEN,
            "entry_point" to "more_menu",
            "is_own_story" to isAuthor,
            "save_visible" to menuState.showSave,
            "anonymous_visible" to menuState.showHideView,
            "notify_visible" to menuState.showNotify,
            "save_locked" to (if (menuState.showSave) menuState.saveLocked else null),
            "anonymous_locked" to (if (menuState.showHideView) menuState.hideViewLocked else null),
        )
    }
}
