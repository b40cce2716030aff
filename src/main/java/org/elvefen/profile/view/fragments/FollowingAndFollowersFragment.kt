/*
 * Fills one users page, appending one page at a time from FollowersAndFollowingViewModel, or for
 * recommendations replacing the list from MyProfileViewModel. After a list page is shown, the next
 * one is requested once the user scrolls down to the last row. isLoading is set when a request
 * starts and cleared by show or by the error observer, so scrolling starts no second request while
 * one is running. Results that come after onDestroyView find no adapter and are dropped.
 */
package org.elvefen.profile.view.fragments

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import org.elvefen.profile.adapters.UserAdapterClickListener
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.profile.viewmodel.FollowersAndFollowingViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.ProfileData
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentFollowingAndFollowersBinding
import org.thoughtcrime.securesms.util.setVisible

/**
 * One page of the followers screen (see FollowingAndFollowersAdapter): the followers of the
 * profile it was opened for, those it follows, the users recommended from it, or on my profile
 * the message requests received or sent.
 */
class FollowingAndFollowersFragment : Fragment(R.layout.fragment_following_and_followers) {

    /**
     * Resolved from the Koin scope when the fragment object is built, not lazily.
     */
    private val viewModel: FollowersAndFollowingViewModel = getKoinScope().get()
    private val myProfileViewModel: MyProfileViewModel by inject()
    private var binding: FragmentFollowingAndFollowersBinding? = null
    private var adapter: UsersAdapter? = null
    /**
     * These defaults stand when the fragment has no arguments.
     */
    private var type = UsersListType.Followers
    private var isMyProfile = false
    private var userId: Int? = null
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            type = it.getSerializable(TYPE) as? UsersListType ?: UsersListType.Followers
            isMyProfile = it.getBoolean(IS_MY_PROFILE)
            // newFragment stores a null userId as 0, so 0 reads back as null, meaning my own
            // profile.
            userId = it.getInt(USER_ID, 0).takeIf { id -> id != 0 }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentFollowingAndFollowersBinding.bind(view)
        this.binding = binding
        val adapter = UsersAdapter(type, isMyProfile, object : UserAdapterClickListener {
            // Answers go to the view model only; the row stays in the list.
            override fun onAccept(id: Int) = viewModel.answerRequest(id, allow = true)
            override fun onDeny(id: Int) = viewModel.answerRequest(id, allow = false)
            // No call of the social API deletes a request; the row leaves this list only.
            override fun onDelete(id: Int, userId: Int?) = Unit
        })
        this.adapter = adapter
        val manager = LinearLayoutManager(requireContext())
        binding.items.layoutManager = manager
        binding.items.adapter = adapter

        // A null loading value hides the progress bar.
        viewModel.loading.observe(viewLifecycleOwner) { binding.progress.setVisible(it == true) }
        viewModel.error.observe(viewLifecycleOwner) {
            if (it != null) {
                isLoading = false
                binding.root.showError(it)
                // The error is cleared once shown; otherwise LiveData would deliver it again to
                // the next observer and show it a second time.
                viewModel.error.value = null
            }
        }

        when (type) {
            UsersListType.Recommendations -> {
                // The view model serves every screen and posts no empty list: the list it already holds was loaded for
                // another profile, so the page starts empty and shows only the list loaded now.
                val earlier = myProfileViewModel.recommendations.value
                show(null, replace = true)
                // The check compares by reference, so the list LiveData hands back on observe is
                // skipped even when its content is the same.
                myProfileViewModel.recommendations.observe(viewLifecycleOwner) { if (it !== earlier) show(it, replace = true) }
                myProfileViewModel.loadRecommendations(userId)
            }
            else -> {
                // Each posted value is one page and is appended.
                viewModel.followers.observe(viewLifecycleOwner) { show(it, replace = false) }
                binding.items.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // The load fires only when scrolling down with no request running and the
                        // last row in view; with 20 rows, last visible position 19 meets 19 >= 20
                        // - 1.
                        if (dy > 0 && !isLoading && manager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                            isLoading = true
                            viewModel.loadFollowers(type, userId)
                        }
                    }
                })
                // Requests the first page at once, without waiting for a scroll.
                isLoading = true
                viewModel.loadFollowers(type, userId)
            }
        }
    }

    /**
     * Replace clears the rows and redraws them all; append notifies only the new range. For
     * example, 20 rows plus a page of 10 gives notifyItemRangeInserted(20, 10). The empty state
     * shows whenever no rows remain.
     */
    private fun show(users: List<ProfileData>?, replace: Boolean) {
        // The adapter is null after onDestroyView; late results are then ignored.
        val adapter = adapter ?: return
        isLoading = false
        if (replace) {
            adapter.items.clear()
            adapter.items.addAll(users.orEmpty())
            adapter.notifyDataSetChanged()
        } else {
            val start = adapter.items.size
            adapter.items.addAll(users.orEmpty())
            adapter.notifyItemRangeInserted(start, users.orEmpty().size)
        }
        binding?.emptyState?.setVisible(adapter.items.isEmpty())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the destroyed view is not held after its lifecycle ends.
        binding = null
        adapter = null
    }

    companion object {
        private const val TYPE = "type"
        private const val IS_MY_PROFILE = "is_my_profile"
        private const val USER_ID = "user_id"
        private const val FOR_REQUESTS = "for_requests"

        fun newFragment(type: UsersListType, isMyProfile: Boolean, userId: Int?, forRequests: Boolean) =
            FollowingAndFollowersFragment().apply {
                arguments = bundleOf(TYPE to type, IS_MY_PROFILE to isMyProfile, USER_ID to (userId ?: 0), FOR_REQUESTS to forRequests)
            }
    }
}
