package org.elvefen.stories_v2

import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.CancellationException
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.stories_v2.adapter.StoriesPagerAdapter
import org.signal.core.util.logging.Log

/**
 * Loads the story users and submits them to the pager adapter.
 *
 * A failed fetch closes the viewer instead of crashing the process, and so does an
 * empty result. Cancellation is rethrown so lifecycle teardown still propagates.
 */
internal class LoadAndSubmitStories(
    private val loadUsers: suspend () -> List<UserStory>,
    private val fragment: StoriesViewerFragment,
    private val adapter: StoriesPagerAdapter,
    private val startIndex: Int,
    private val pager: ViewPager2
) {
    suspend fun load() {
        val users = try {
            loadUsers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // any backend/transport failure closes the story viewer
            Log.w("StoriesViewer", "Story viewer load failed (network/backend) — closing", e)
            fragment.finishWithoutSystemAnimation()
            return
        }

        // An empty list leaves nothing to page through, so the viewer closes just as on failure.
        if (users.isEmpty()) {
            fragment.finishWithoutSystemAnimation()
            return
        }

        adapter.submitList(users) {
            // Runs after the list is applied, so startIndex can select a page; index 0 is already
            // current.
            if (startIndex > 0) pager.setCurrentItem(startIndex, false)
            fragment.updateUploadPause()
        }
    }
}
