/*
 * Keeps the profile ViewPager in step with the TabLayout and recolours tab icons. Selecting a tab
 * moves the pager to its position and tints a resized icon with the primary colour. Unselecting
 * tints it with the on-surface colour, and reselecting does nothing.
 */
package org.elvefen.profile.view.fragments

import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentProfileLandingBinding

internal class TabSelectionListener(
    private val binding: FragmentProfileLandingBinding,
    private val fragment: ProfileLandingFragment,
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            binding.profileViewPager.currentItem = tab.position
            // The icon is resized on every selection change. Since tab.icon is always assigned the
            // result, a null drawable leaves the tab without an icon.
            val drawable = fragment.resizeDrawable(it.icon, 20f)
            drawable?.setTint(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    R.color.signal_colorPrimary
                )
            )
            tab.icon = drawable
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.let {
            // Resizes to the same size as in onTabSelected, so only the tint differs between
            // states.
            val drawable = fragment.resizeDrawable(it.icon, 20f)
            drawable?.setTint(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    R.color.signal_colorOnSurface
                )
            )
            tab.icon = drawable
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) = Unit
}
