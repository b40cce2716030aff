package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.StoryView
import org.elvefen.domain.stories.repository.StoriesRepository

/** Record the segments a viewer has seen. An empty list is a no-op that reports success. */
class RecordStoryViewsUseCase(private val repository: StoriesRepository) {
    /**
     * The empty check runs first, so an empty list never reaches recordViews.
     */
    suspend operator fun invoke(views: List<StoryView>) = if (views.isEmpty()) true else repository.recordViews(views)
}
