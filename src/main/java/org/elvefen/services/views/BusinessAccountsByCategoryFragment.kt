package org.elvefen.services.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.openProfile
import org.elvefen.request.models.UserModel
import org.elvefen.services.viewmodel.BusinessAccountsListViewModel
import org.elvefen.showError
import org.elvefen.users.callback.OtherUserItemCallBack
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentBusinessAccountsByCategoryBinding

/**
 * Shows the recommendations grid when "route" is true, otherwise popular users (categoryId 0) or
 * one category's accounts.
 */
class BusinessAccountsByCategoryFragment : Fragment(), KoinComponent, OtherUserItemCallBack, BusinessAccountsListCallback {

    private var _binding: FragmentBusinessAccountsByCategoryBinding? = null

    /**
     * Valid only between onCreateView and onDestroy; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    private val categoryName: String? by lazy { arguments?.getString("categoryName") }
    /**
     * A missing argument gives 0, which selects the popular-users list.
     */
    private val categoryId: Int by lazy { arguments?.getInt("categoryId") ?: 0 }
    /**
     * Null only when there are no arguments at all. Then neither of the first two branches in
     * onViewCreated match, and the category request runs with categoryId 0.
     */
    private val route: Boolean? by lazy { arguments?.getBoolean("route", false) }

    private val viewModel: BusinessAccountsListViewModel = get()
    private var viewHolder = BusinessAccountsByCategoryFragmentVh(this, this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBusinessAccountsByCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewHolder.onCreate(binding, route)

        binding.toolbar.toolbar.apply {
            setBackgroundColor(this@BusinessAccountsByCategoryFragment.resources.getColor(R.color.link_color_background))
            title = if (route == true) this@BusinessAccountsByCategoryFragment.context?.getString(R.string.recommendations) else categoryName ?: ""
            setNavigationOnClickListener {
                // With "route" the activity makes this fragment the start destination, so there is
                // nothing to pop back to.
                if (route == true) {
                    activity?.finish()
                } else {
                    findNavController().popBackStack()
                }
            }
        }

        activity?.window?.statusBarColor = resources.getColor(R.color.link_color_background)
        activity?.window?.navigationBarColor = resources.getColor(R.color.link_color_background)



        viewModel.error.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.root.showError(it, true)
                // LiveData hands its last value to each new observer, so the error is cleared to
                // keep it from showing again when the view is recreated.
                viewModel.error.postValue(null)
            }
        }

        viewModel.showShimmer.observe(viewLifecycleOwner) {
            if (it) {
                viewHolder.startShimmerAnimation(binding.shimmer.root)
                binding.shimmer.root.visibility = View.VISIBLE
                binding.items.visibility = View.GONE
                binding.loading.visibility = View.GONE
             }
            else {
                viewHolder.stopShimmerAnimation()
                binding.shimmer.root.visibility = View.GONE
                binding.items.visibility = View.VISIBLE
                binding.loading.visibility = View.VISIBLE
            }
        }


        viewModel.loading.observe(viewLifecycleOwner) {
            viewHolder.onLoading(it)
        }

        lifecycleScope.launch {
            viewModel.popularUsers.observe(viewLifecycleOwner) {
                viewHolder.onData(it)
            }
        }


        // The first popular page asks for 20 users; later pages from loadMore ask for 10.
        if (categoryId == 0 && route == false) {
            viewModel.getPopularUsers(20)

        } else if (route == true) {
            viewModel.loadData()

        } else {
            viewModel.getBusinessAccountsByCategory(categoryId = categoryId)

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHolder.onDestroy()
        _binding = null
    }

    override fun userFollowPressed(user: UserModel) {
        // An id of 0 means no usable id, so no follow request is sent.
        if (user.id != 0) {
            viewModel.changeFollowStatus(user.id, user.isFollowing)
        }
    }

    override fun openProfile(userId: Int) {
        context?.openProfile(userId)
    }

    /**
     * The item is removed locally first, so it disappears without waiting for the request.
     */
    override fun declineRecommendedUser(userId: Int) {
        viewHolder.removeUser(userId)
        viewModel.declineRecommendedUser(userId)
    }

    override fun userItemPressed(user: UserModel) {
        // An id of 0 is passed as null so the profile is looked up by username instead.
        context?.openProfile(if (user.id == 0) null else user.id, user.username, user.isSelf == true)
    }

    override fun loadMore() {
        // A null or empty cursor ends paging in the list modes; only route mode reloads without a
        // cursor.
        if (viewModel.cursorCategory?.isNotEmpty() == true && categoryId == 0) {
            viewModel.getPopularUsers(10)
        } else if (viewModel.cursorCategory?.isNotEmpty() == true && categoryId != 0) {
            viewModel.getBusinessAccountsByCategory(categoryId = categoryId)
        } else if(route == true) {
            viewModel.loadData()
        }
    }

}
