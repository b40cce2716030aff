package org.elvefen.profile.view.fragments

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.tabs.TabLayoutMediator
import org.elvefen.profile.adapters.FollowingAndFollowersAdapter
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentFollowersPagerBinding

/**
 * The users lists of a profile, opened from its followers and following counts: the pages of
 * FollowingAndFollowersAdapter under their tabs (followers, following, recommendations; on my
 * profile in request mode the message requests received and sent). Destination of
 * profile_navigation.
 */
class FollowersPagerFragment : Fragment(R.layout.fragment_followers_pager) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentFollowersPagerBinding.bind(view)
        val args = requireArguments()
        val userId = args.getInt(USER_ID, 0).takeIf { it != 0 }
        val forRequests = args.getBoolean(FOR_REQUESTS)
        val titles = if (userId == null && forRequests) REQUEST_TABS else TABS
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.pager.adapter = FollowingAndFollowersAdapter(
            childFragmentManager, viewLifecycleOwner.lifecycle, titles.size, userId == null, userId, forRequests
        )
        TabLayoutMediator(binding.tabs, binding.pager) { tab, position -> tab.setText(titles[position]) }.attach()
        binding.pager.setCurrentItem(args.getInt(PAGE), false)
    }

    companion object {
        private const val USER_ID = "user_id"
        private const val PAGE = "page"
        private const val FOR_REQUESTS = "for_requests"
        private val TABS = listOf(R.string.profile_followers, R.string.profile_followings, R.string.recommendations)
        private val REQUEST_TABS = listOf(R.string.profile_message_requests, R.string.profile_sent_requests)

        /** The lists of the profile [userId] (mine when null), opened at tab [page]. */
        fun args(userId: Int?, page: Int, forRequests: Boolean = false) =
            bundleOf(USER_ID to (userId ?: 0), PAGE to page, FOR_REQUESTS to forRequests)
    }
}
