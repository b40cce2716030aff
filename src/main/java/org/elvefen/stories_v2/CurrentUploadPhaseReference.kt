/*
 * Bound one-argument function that passes a UserStory to currentUploadPhaseFor on the receiving
 * StoriesViewerFragment and returns its nullable StoryUploadPhase.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.stories_v2.view.components.StoryUploadPhase

internal class CurrentUploadPhaseReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, StoriesViewerFragment::class.java, "currentUploadPhaseFor", "currentUploadPhaseFor(Lorg/elvefen/domain/stories/model/UserStory;)Lorg/elvefen/stories_v2/view/components/StoryUploadPhase;", 0), Function1<UserStory, StoryUploadPhase?> {
    /**
     * Null results pass straight through, and a receiver of any other type makes the cast throw
     * ClassCastException.
     */
    override fun invoke(p1: UserStory) = (receiver as StoriesViewerFragment).currentUploadPhaseFor(p1)
}
