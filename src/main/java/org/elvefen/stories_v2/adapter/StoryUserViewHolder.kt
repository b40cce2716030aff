/*
 * Binds one user's story and its optional upload phase onto the page view.
 */
package org.elvefen.stories_v2.adapter

import androidx.recyclerview.widget.RecyclerView
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.stories_v2.view.StorySegmentItemView
import org.elvefen.stories_v2.view.components.StoryUploadPhase

class StoryUserViewHolder(
    private val segmentView: StorySegmentItemView
) : RecyclerView.ViewHolder(segmentView) {

    fun bind(story: UserStory, uploadPhase: StoryUploadPhase?) {
        segmentView.bind(story)
        // Set after bind, so a null phase clears any phase left from a previous story.
        segmentView.setUploadPhase(uploadPhase)
    }
}
