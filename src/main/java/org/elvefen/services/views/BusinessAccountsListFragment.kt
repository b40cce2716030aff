/*
 * Shows a list of business accounts: the fragment inflates a view binding, hands it to a view
 * holder, and routes the view model's loading, error, users and shimmer LiveData to that holder
 * and to view visibility. Users are requested once per saved-state lifetime, guarded by a flag
 * kept in the instance bundle. Holder callbacks lead to paging, follow toggles, opening profiles,
 * or navigation to search or a category list. The binding is valid only between onCreateView and
 * onDestroyView.
 */
package org.elvefen.services.views

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.openProfile
import org.elvefen.request.models.UserModel
import org.elvefen.services.viewmodel.BusinessAccountsListViewModel
import org.elvefen.services.views.viewholders.BusinessAccountsListActivityViewHolder
import org.elvefen.showError
import org.elvefen.users.callback.MainUserItemCallBack
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentBusinessAccountsListBinding
import org.thoughtcrime.securesms.util.navigation.SafeNavigation

class BusinessAccountsListFragment : Fragment(), KoinComponent, BusinessAccountsListCallback,
    MainUserItemCallBack {

    private var _binding: FragmentBusinessAccountsListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Stops the initial fetch from repeating when the view is recreated, and is written to the
     * saved-state bundle.
     */
    private var isDataLoaded = false
    /**
     * Built with the fragment as both of its callbacks, so onCreate must be given each new binding
     * before any observer calls into it.
     */
    private var viewHolder = BusinessAccountsListActivityViewHolder(this, this)
    /**
     * Resolved through Koin when the fragment is constructed, not when the view is created.
     */
    private val viewModel: BusinessAccountsListViewModel = get()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBusinessAccountsListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewHolder.onCreate(binding)

        viewModel.loading.observe(this.viewLifecycleOwner) {
            viewHolder.onLoading(it)
        }

        viewModel.error.observe(this.viewLifecycleOwner) {
            it?.let {
                binding.root.showError(it)
                // Resetting to null keeps the same error from showing again when the observer
                // re-attaches; the null emission is skipped by let.
                viewModel.error.postValue(null)
            }
        }

        binding.toolbar.toolbar.apply {
            title = getString(R.string.business_accounts)
            setNavigationOnClickListener {
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Falls back to color 0 when the fragment has no context.
            activity?.window?.statusBarColor = context?.getColor(R.color.signal_colorBackground) ?: 0
        }

        // Each users emission also forces the holder out of its loading state, whatever the
        // loading LiveData says.
        lifecycleScope.launch {
            viewModel.users.observe(this@BusinessAccountsListFragment.viewLifecycleOwner) {
                viewHolder.onData(it)
                viewHolder.setLoadingFalse()
            }
        }

        binding.search.setOnClickListener {
            SafeNavigation.safeNavigate(
                findNavController(),
                R.id.action_business_accounts_list_fragment_to_search_user_fragment,
                bundleOf(
                    "businessListFragment" to true
                )
            )
        }

        viewModel.showShimmer.observe(this@BusinessAccountsListFragment.viewLifecycleOwner){
            // While the shimmer runs, the search field and list are hidden; the false branch
            // reverses all three views.
            if (it){
                viewHolder.startShimmerAnimation(binding.shimmer.root)
                binding.shimmer.root.visibility = View.VISIBLE
                binding.search.visibility = View.GONE
                binding.items.visibility = View.GONE
            }else{
                viewHolder.stopShimmerAnimation()
                binding.shimmer.root.visibility = View.GONE
                binding.search.visibility = View.VISIBLE
                binding.items.visibility = View.VISIBLE
            }
        }

        if(savedInstanceState != null){
            isDataLoaded = savedInstanceState.getBoolean("isDataLoaded", false)
        }
        // On a fresh instance the flag is false, so getUsers runs once; a restored bundle holding
        // true skips it.
        if(!isDataLoaded){
            viewModel.getUsers()
            isDataLoaded = true
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isDataLoaded", isDataLoaded)
    }

    override fun loadMore() {
        val cursorCategory = viewModel.cursorCategory
        // A null or empty cursor means no further page, so scroll callbacks do nothing.
        if (!cursorCategory.isNullOrEmpty()) {
            viewModel.getCategoriesUser()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model and holder are cleared before the binding is dropped.
        viewModel.clear()
        viewHolder.onDestroy()
        _binding = null
    }

    override fun userFollowPressed(user: UserModel) {
        // An id of 0 marks a user without a usable id, so no follow change is sent.
        if (user.id != 0){
            viewModel.changeFollowStatus(user.id, user.isFollowing)
        }
    }

    override fun userAllPressed(categoryId: Int, categoryName: String) {
        SafeNavigation.safeNavigate(
            findNavController(),
            R.id.action_business_accounts_list_fragment_to_business_accounts_by_category,
            bundleOf(
                "categoryName" to categoryName,
                "categoryId" to categoryId
            )
        )
    }

    override fun userItemPressed(user: UserModel) {
        context?.openProfile(
            if (user.id == 0) null else user.id,
            user.username,
            user.isSelf ?: false
        )
    }
}
