/*
 * Fetches a MuteStateManager from the Koin scope that getKoinScope gives for the callbacks, using
 * the stored qualifier and parameters.
 */
package org.elvefen.posts_v2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.elvefen.media.player.MuteStateManager

internal class PostFragmentMuteStateManagerInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> MuteStateManager {
    /**
     * The scope lookup and get both run on every invoke, not once at construction.
     */
    override fun invoke(): MuteStateManager = callbacks.getKoinScope().get(
        MuteStateManager::class,
        qualifier,
        parameters,
    )
}
