/*
 * Bound no-argument function that casts its receiver to StoriesViewerFragment and calls
 * showLikeFailed on it.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowLikeFailedReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, StoriesViewerFragment::class.java, "showLikeFailed", "showLikeFailed()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as StoriesViewerFragment).showLikeFailed()
}
