/*
 * Looks up VideoPlayerFactory from the component's Koin scope on every read, with no qualifier or
 * parameters.
 */
package org.elvefen.reels

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.elvefen.media.player.VideoPlayerFactory

@Suppress("FunctionNaming", "FunctionName")
internal val ComponentCallbacks.injectVideoPlayerFactory: VideoPlayerFactory
  get() = getKoinScope().get(VideoPlayerFactory::class, null, null)
