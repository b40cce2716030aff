/*
 * Stores the launch origin as its enum name under one key, in a Bundle or a SavedStateHandle.
 * Missing, null or unrecognised values read back as UNKNOWN.
 */
package org.elvefen.events.taxonomy

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle

private const val KEY_CONTENT_ORIGIN = "content_origin"

fun Bundle.withContentOrigin(origin: ContentOrigin): Bundle = apply {
    putString(KEY_CONTENT_ORIGIN, origin.name)
}

fun contentOriginOf(bundle: Bundle?): ContentOrigin =
    ContentOrigin.from(bundle?.getString(KEY_CONTENT_ORIGIN))

fun contentOriginOf(handle: SavedStateHandle): ContentOrigin =
    ContentOrigin.from(handle.get<String>(KEY_CONTENT_ORIGIN))
