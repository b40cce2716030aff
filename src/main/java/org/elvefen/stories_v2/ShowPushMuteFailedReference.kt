/*
 * Exposes the fragment's push-mute failure message as a zero-argument function.
 */
package org.elvefen.stories_v2

import kotlin.jvm.internal.FunctionReferenceImpl

private class ShowPushMuteFailedReference(private val fragment: StoriesViewerFragment) :
    FunctionReferenceImpl(0, fragment, StoriesViewerFragment::class.java, "showPushMuteFailed", "showPushMuteFailed()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    /**
     * Invokes showPushMuteFailed on the fragment captured at construction.
     */
    override fun invoke() = fragment.showPushMuteFailed()
}
