/*
 * Bound one-argument function that forwards its Boolean unchanged to goToAdjacentUser on the
 * StoriesViewerFragment passed as receiver.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GoToAdjacentUserReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, StoriesViewerFragment::class.java, "goToAdjacentUser", "goToAdjacentUser(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as StoriesViewerFragment).goToAdjacentUser(p1)
}
