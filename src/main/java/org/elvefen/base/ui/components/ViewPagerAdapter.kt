/*
 * Feeds a ViewPager2 from a list of ready-made fragments. setData swaps in the caller's whole list
 * and redraws every page, and each position returns the instance held at that index.
 */
package org.elvefen.base.ui.components

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.util.ArrayList

class ViewPagerAdapter(manager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(manager, lifecycle) {

    private var fragments: List<Fragment> = ArrayList()

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]

    fun setData(fragments: List<Fragment>) {
        this.fragments = fragments
        notifyDataSetChanged()
    }

    /**
     * True once a non-empty list has been set.
     */
    val isCreated: Boolean
        get() = fragments.isNotEmpty()
}
