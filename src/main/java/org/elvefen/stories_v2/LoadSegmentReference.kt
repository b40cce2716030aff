/*
 * Suspending two-argument function bound to a StoriesFeedViewModel, whose invoke passes both
 * Strings in order to loadSegment and returns its SegmentContent.Ready.
 */
package org.elvefen.stories_v2

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.stories_v2.viewmodel.StoriesFeedViewModel

/**
 * Arity 3 covers the two Strings plus the trailing Continuation in the JVM signature.
 */
internal class LoadSegmentReference(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, StoriesFeedViewModel::class.java, "loadSegment", "loadSegment(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String, String) -> SegmentContent.Ready {
    override suspend fun invoke(p1: String, p2: String): SegmentContent.Ready = (receiver as StoriesFeedViewModel).loadSegment(p1, p2)
}
