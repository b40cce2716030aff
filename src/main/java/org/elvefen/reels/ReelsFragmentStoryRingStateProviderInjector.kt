/*
 * Resolves a StoryRingStateProvider from the Koin scope of the given component each time it is
 * invoked, acting as a zero-argument producer for a lazy delegate.
 */
package org.elvefen.reels

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.elvefen.stories_v2.state.StoryRingStateProvider

/**
 * Resolves the [StoryRingStateProvider] from the Koin scope of the given component.
 */
internal class ReelsFragmentStoryRingStateProviderInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<StoryRingStateProvider> {

    /**
     * Returns an instance of [StoryRingStateProvider].
     */
    override fun invoke(): StoryRingStateProvider {
        // The scope is fetched on each call, not stored, and qualifier and parameters go straight
        // to Koin.
        return callbacks.getKoinScope().get(
            clazz = StoryRingStateProvider::class,
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
