/*
 * Feeds a ViewPager2 with one FireItemFragment per UserPost, reading the posts list each time the
 * pager asks for a count or a page.
 */
package org.elvefen.fire.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import org.elvefen.data.local.entity.UserPost
import org.elvefen.fire.views.fragments.FireItemFragment

class FireItemPagerAdapter(
    val posts: ArrayList<UserPost> = ArrayList(),
    fa: FragmentActivity
) : FragmentStateAdapter(fa) {

    override fun createFragment(position: Int): Fragment {
        val thisPost = posts[position]
        return FireItemFragment(thisPost)
    }

    override fun getItemCount(): Int {
        return posts.size
    }

    /**
     * Ids equal positions, so the pager treats a different post at an old index as the same item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
