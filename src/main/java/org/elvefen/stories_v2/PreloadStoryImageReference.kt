/*
 * Bound three-argument function that passes a String and two Ints, in that order, to
 * preloadStoryImage on the receiving StoriesViewerFragment.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PreloadStoryImageReference(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, StoriesViewerFragment::class.java, "preloadStoryImage", "preloadStoryImage(Ljava/lang/String;II)V", 0), Function3<String, Int, Int, Unit> {
    override fun invoke(p1: String, p2: Int, p3: Int) = (receiver as StoriesViewerFragment).preloadStoryImage(p1, p2, p3)
}
