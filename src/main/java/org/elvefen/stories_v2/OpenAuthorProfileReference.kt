/*
 * Bound two-argument function that passes a String and a Boolean, in that order, to
 * openAuthorProfile on the receiving StoriesViewerFragment.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenAuthorProfileReference(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, StoriesViewerFragment::class.java, "openAuthorProfile", "openAuthorProfile(Ljava/lang/String;Z)V", 0), Function2<String, Boolean, Unit> {
    override fun invoke(p1: String, p2: Boolean) = (receiver as StoriesViewerFragment).openAuthorProfile(p1, p2)
}
