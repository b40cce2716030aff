package org.elvefen.stories_v2

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.stories_v2.adapter.StoriesPagerAdapter
import org.elvefen.stories_v2.upload.StoryUploadState
import org.elvefen.stories_v2.upload.StoryUploadStatus

/**
 * Collects the upload states and pushes the phase of the latest unpublished upload onto the
 * self-story segment view. Once no such upload is left, the phase is cleared.
 */
internal class StoryUploadCollector(
    private val adapter: StoriesPagerAdapter,
    private val fragment: StoriesViewerFragment
) : FlowCollector<List<StoryUploadState>> {
    /**
     * Emissions are ignored when position 0 is not the self-upload reel, including when the
     * adapter is empty.
     */
    override suspend fun emit(uploads: List<StoryUploadState>) {
        // only when the first pager entry is the self-upload reel
        if (adapter.userAt(0)?.author?.id == "__self_upload__") {
            // if multiple uploads exist, the last active one's phase is displayed
            val latestActive = uploads.lastOrNull { it.localUri != null && it.status !is StoryUploadStatus.Published }
            // Null when no upload has a localUri and is still unpublished, so setUploadPhase
            // clears the indicator.
            val phase = latestActive?.let { fragment.uploadPhase(it) }
            fragment.selfSegmentView()?.setUploadPhase(phase)
            // current upload changed – re-evaluate the upload pause
            fragment.updateUploadPause()
        }
    }
}
