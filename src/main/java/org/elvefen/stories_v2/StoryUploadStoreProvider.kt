/*
 * Looks up a StoryUploadStore in the Koin scope attached to the given component callbacks.
 */
package org.elvefen.stories_v2

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.elvefen.stories_v2.upload.StoryUploadStore

/** Resolves the [StoryUploadStore] from the Koin scope on first use. */
private class StoryUploadStoreProvider(
    private val callbacks: android.content.ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : kotlin.jvm.functions.Function0<StoryUploadStore> {
    /**
     * Performs the lookup on every call; any caching comes from the caller or how the Koin
     * definition is declared.
     */
    override fun invoke(): StoryUploadStore = callbacks.getKoinScope().get(qualifier, parameters)
}
