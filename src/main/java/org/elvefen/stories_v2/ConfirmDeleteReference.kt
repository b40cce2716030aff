/*
 * Bound no-argument function whose invoke casts its receiver to StoriesViewerFragment and calls
 * confirmDelete on it.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConfirmDeleteReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, StoriesViewerFragment::class.java, "confirmDelete", "confirmDelete()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as StoriesViewerFragment).confirmDelete()
}
