/*
 * Fetches a VideoPlayerFactory from the Koin scope of the given callbacks, using the qualifier and
 * parameters fixed at construction.
 */
package org.elvefen.posts_v2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.elvefen.media.player.VideoPlayerFactory

// for video player factory
internal class PostFragmentVideoPlayerFactoryInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> VideoPlayerFactory {
    /**
     * Each invoke repeats the lookup, and any caching is left to how Koin defines
     * VideoPlayerFactory.
     */
    override fun invoke(): VideoPlayerFactory = callbacks.getKoinScope().get(
        VideoPlayerFactory::class,
        qualifier,
        parameters,
    )
}
