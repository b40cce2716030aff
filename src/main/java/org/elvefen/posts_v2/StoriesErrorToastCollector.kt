/*
 * Shows a short toast for each story-load failure signal; the emitted Unit carries no data, so
 * every emission gives the same message.
 */
package org.elvefen.posts_v2

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import org.thoughtcrime.securesms.R

/**
 * Surfaces a story load failure as a short
 * `StoriesStrip_couldnt_load_story` toast.
 */
internal class StoriesErrorToastCollector(
    private val fragment: PostFragment,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // requireContext throws if the fragment is detached when an emission arrives.
        Toast
            .makeText(
                fragment.requireContext(),
                R.string.StoriesStrip_couldnt_load_story,
                Toast.LENGTH_SHORT,
            ).show()
    }
}
