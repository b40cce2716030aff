/*
 * Looks up a StoryRingStateProvider in the Koin scope that getKoinScope returns for the callbacks,
 * with the stored qualifier and optional parameters.
 */
package org.elvefen.posts_v2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.elvefen.stories_v2.state.StoryRingStateProvider

internal class PostFragmentStoryRingStateProviderInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> StoryRingStateProvider {
    /**
     * The parameters lambda, if present, is passed to Koin as is, and Koin decides when to call
     * it.
     */
    override fun invoke(): StoryRingStateProvider = callbacks.getKoinScope().get(
        StoryRingStateProvider::class,
        qualifier,
        parameters
    )
}
