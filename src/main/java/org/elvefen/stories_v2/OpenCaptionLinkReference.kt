/*
 * Bound one-argument function that hands a String to openCaptionLink on the StoriesViewerFragment
 * it was created with.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenCaptionLinkReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, StoriesViewerFragment::class.java, "openCaptionLink", "openCaptionLink(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as StoriesViewerFragment).openCaptionLink(p1)
}
