/*
 * Looks up a VideoPlayerFactory in the Koin scope attached to the given component callbacks.
 */
package org.elvefen.stories_v2

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.elvefen.media.player.VideoPlayerFactory

/** Resolves the [VideoPlayerFactory] from the Koin scope on first use. */
private class VideoPlayerFactoryProvider(
    private val callbacks: android.content.ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : kotlin.jvm.functions.Function0<VideoPlayerFactory> {
    /**
     * Runs the Koin lookup each time it is invoked; whether one shared instance comes back depends
     * on the Koin definition.
     */
    override fun invoke(): VideoPlayerFactory = callbacks.getKoinScope().get(qualifier, parameters)
}
