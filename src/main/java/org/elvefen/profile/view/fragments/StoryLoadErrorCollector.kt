/*
 * Shows a short toast saying a story couldn't load each time the flow emits. The emitted Unit
 * carries no data.
 */
package org.elvefen.profile.view.fragments

import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

import org.thoughtcrime.securesms.R

internal class StoryLoadErrorCollector(
    private val fragment: ProfileFragment,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Toast.makeText(fragment.requireContext(), R.string.StoriesStrip_couldnt_load_story, Toast.LENGTH_SHORT).show()
    }
}
