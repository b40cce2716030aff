/*
 * Bound no-argument function that casts its receiver to StoriesViewerFragment and runs
 * deleteUpload on it when invoked.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteUploadReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, StoriesViewerFragment::class.java, "deleteUpload", "deleteUpload()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as StoriesViewerFragment).deleteUpload()
}
