package org.telegram.ui.Components

import android.content.Context

/**
 * Starts TGS sticker loads for one context (see [TGSLoader.with]).
 */
class TGSRequestManager(private val context: Context) {

    /**
     * [path] is the sticker's URL or file path; [name] names the animation (the composition cache
     * key).
     */
    fun load(path: String, name: String): TGSRequestBuilder = TGSRequestBuilder(context, path, name)
}
