package org.elvefen.profile.view.fragments

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import org.thoughtcrime.securesms.R

// Load-error collector. Shows a short Toast when a story couldn't be loaded.
private class LoadErrorCollector(private val fragment: ProfileLandingFragment) :
    FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Every error shows the same text, since the Unit emission carries no detail;
        // requireContext() throws if detached.
        Toast.makeText(
            fragment.requireContext(),
            R.string.StoriesStrip_couldnt_load_story,
            Toast.LENGTH_SHORT,
        )
            .show()
    }
}
