/*
 * Keeps the profile tabs and view pager in step. Selecting a tab moves the pager to that tab's
 * position and tints its icon with the primary color; unselecting tints it with the on-surface
 * color.
 */
package org.elvefen.profile.view.fragments

import androidx.core.content.ContextCompat

import com.google.android.material.tabs.TabLayout

import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentProfileBinding

class ProfileTabListener(
    private val binding: FragmentProfileBinding,
    private val fragment: ProfileFragment
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.apply {
            binding.profileViewPager.setCurrentItem(position)
            // The icon is resized to 20 and tinted, then assigned back to the tab; a null result
            // from resizeDrawable clears the icon.
            val drawable = fragment.resizeDrawable(icon, 20f)
            drawable?.setTint(ContextCompat.getColor(fragment.requireContext(), R.color.signal_colorPrimary))
            icon = drawable
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.apply {
            val drawable = fragment.resizeDrawable(icon, 20f)
            drawable?.setTint(ContextCompat.getColor(fragment.requireContext(), R.color.signal_colorOnSurface))
            icon = drawable
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) = Unit
}
