/*
 * Wraps the fragment's download action as a zero-argument function that the context menu can call.
 */
package org.elvefen.stories_v2

import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [StoriesViewerFragment.downloadCurrentStory], the context-menu save/download action. */
private class SaveStoryReference(private val fragment: StoriesViewerFragment) :
    FunctionReferenceImpl(0, fragment, StoriesViewerFragment::class.java, "downloadCurrentStory", "downloadCurrentStory()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    /**
     * Calls straight through on the captured fragment and keeps no state of its own.
     */
    override fun invoke() = fragment.downloadCurrentStory()
}
