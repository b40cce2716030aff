/*
 * Bound one-argument function that forwards each OverlayState it receives to onOverlayRequest on
 * the StoriesViewerFragment given as receiver.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.elvefen.stories_v2.state.OverlayState

internal class OverlayRequestReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, StoriesViewerFragment::class.java, "onOverlayRequest", "onOverlayRequest(Lorg/elvefen/stories_v2/state/OverlayState;)V", 0), Function1<OverlayState, Unit> {
    /**
     * The cast throws ClassCastException for any other receiver type.
     */
    override fun invoke(p1: OverlayState) = (receiver as StoriesViewerFragment).onOverlayRequest(p1)
}
