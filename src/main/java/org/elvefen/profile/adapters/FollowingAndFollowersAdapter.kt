/*
 * Builds the ViewPager2 pages for a profile's user lists. The page count comes from the caller.
 * Each position is mapped to a UsersListType, and that type goes to FollowingAndFollowersFragment
 * with the profile flags.
 */
package org.elvefen.profile.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import org.elvefen.profile.view.fragments.FollowingAndFollowersFragment

class FollowingAndFollowersAdapter(
    manager: FragmentManager,
    lifecycle: Lifecycle,
    val pageCount: Int,
    val isMyProfile: Boolean,
    val userId: Int?,
    val forRequests: Boolean,
) :
    FragmentStateAdapter(manager, lifecycle ) {
    override fun getItemCount(): Int {
        return pageCount
    }

    override fun createFragment(position: Int): Fragment {
        // Request pages are used only on the user's own profile with forRequests set. Position 1
        // then gives SentMessageRequest. Otherwise position 2 gives Recommendations. Any position
        // outside a mapping falls back to Followers, for example position 3 when pageCount is 4.
        val type = if (isMyProfile && forRequests)
            when (position) {
                0 -> UsersListType.MessageRequest
                1 -> UsersListType.SentMessageRequest
                else -> UsersListType.Followers
            }
        else {
            when (position) {
                0 -> UsersListType.Followers
                1 -> UsersListType.Subscriptions
                2 -> UsersListType.Recommendations
                else -> UsersListType.Followers
            }
        }
        return FollowingAndFollowersFragment.newFragment(type, isMyProfile, userId, forRequests)
    }
}
