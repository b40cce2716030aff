/*
 * Supplies ViewPager2 pages for the notification tabs, creating a NotificationFragment for each
 * position below the caller-given page count.
 */
package org.elvefen.notifications.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import org.elvefen.notifications.views.fragments.NotificationFragment

class NotificationTabAdapter(
    manager: FragmentManager,
    lifecycle: Lifecycle,
    val pageCount: Int
) : FragmentStateAdapter(manager, lifecycle) {
    override fun getItemCount(): Int = pageCount

    override fun createFragment(position: Int): Fragment {
        // Position 0 is All and 1 is System; any other position also gets All.
        return when (position) {
            0 -> NotificationFragment.Companion.newFragment(NotificationTabType.All)
            1 -> NotificationFragment.Companion.newFragment(NotificationTabType.System)
            else -> NotificationFragment.Companion.newFragment(NotificationTabType.All)
        }
    }
}
