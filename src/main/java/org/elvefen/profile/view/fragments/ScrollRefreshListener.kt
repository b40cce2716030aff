/*
 * Watches a RecyclerView's scroll state and enables or disables the binding's root view to match
 * it.
 */
package org.elvefen.profile.view.fragments

import androidx.recyclerview.widget.RecyclerView

import org.thoughtcrime.securesms.databinding.FragmentProfileBinding

// Turns pull-to-refresh off while the list is being dragged.
class ScrollRefreshListener(
    private val binding: FragmentProfileBinding
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Other states, such as settling, leave it unchanged, so refresh stays off until the list
        // comes to rest.
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> binding.root.isEnabled = true
            RecyclerView.SCROLL_STATE_DRAGGING -> binding.root.isEnabled = false
        }
    }
}
