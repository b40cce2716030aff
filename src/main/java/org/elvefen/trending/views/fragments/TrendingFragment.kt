/*
 * Shows one trending list of users, chosen by the UsersListType in the fragment arguments, and
 * pages more rows in as the user scrolls. onCreate reads the type, and onViewCreated builds the
 * adapter, starts the first load and observes the matching view model stream, appending each
 * emitted list to the adapter. A scroll listener asks for the next page, and the isLoading flag it
 * shares with the observers blocks further requests until a page or an error arrives. Row
 * callbacks open profiles or toggle subscriptions, with unsubscribing behind a confirmation
 * dialog.
 */
package org.elvefen.trending.views.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.koin.android.ext.android.getKoinScope
import org.koin.core.component.KoinComponent
import org.elvefen.openProfile
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.profile.adapters.UsersListType.TrendAll
import org.elvefen.profile.adapters.UsersListType.TrendMonth
import org.elvefen.profile.adapters.UsersListType.TrendToday
import org.elvefen.profile.adapters.UsersListType.TrendWeek
import org.elvefen.request.models.ProfileData
import org.elvefen.showError
import org.elvefen.trending.TrendingCallback
import org.elvefen.trending.viewmodels.TrendingViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentTrendingBinding
import org.thoughtcrime.securesms.util.setVisible

class TrendingFragment : Fragment(R.layout.fragment_trending), KoinComponent, TrendingCallback {


    companion object {

        /**
         * The type goes into the arguments bundle, which the platform keeps when it recreates the
         * fragment, so onCreate can read it back.
         */
        fun newFragment(type: UsersListType): TrendingFragment {
            val args = bundleOf("type" to type)
            return TrendingFragment().apply { arguments = args }
        }

    }

    private var usersAdapter: UsersAdapter? = null
    private var fragmentTrendingBinding: FragmentTrendingBinding? = null
    /**
     * TrendToday is only the default until onCreate reads the argument.
     */
    var type: UsersListType = TrendToday
    var isLoading: Boolean = false
    var count = 0
    var viewModel: TrendingViewModel = getKoinScope().get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument falls back to TrendToday, and a stored value that is not a
        // UsersListType makes the cast throw.
        type = (arguments?.get("type") ?: TrendToday) as UsersListType
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentTrendingBinding.bind(view)
        fragmentTrendingBinding = binding
        binding.items.layoutManager = LinearLayoutManager(requireContext())
        // Passing this fragment as the callback routes row clicks to onItemClicked and
        // onSubscribeClicked.
        usersAdapter = UsersAdapter(type, trendingCallback = this)
        binding.items.adapter = usersAdapter
        // With no item animator, inserted pages and redrawn rows appear without animation.
        binding.items.itemAnimator = null

        // Only the stream for this fragment's type is loaded and observed, and other list types
        // get neither.
        when (type) {
            TrendToday -> {
                viewModel.loadToday()
                viewModel.trendToday.observe(viewLifecycleOwner) {
                    usersAdapter?.apply {
                        // With 20 rows and a page of 10, start is 20 and positions 20 to 29 are
                        // announced, which leaves the existing rows untouched.
                        val start = items.size
                        items.addAll(it)
                        notifyItemRangeInserted(start, it.size)
                    }
                    isLoading = false
                }
            }
            TrendWeek -> {
                viewModel.loadWeek()
                viewModel.trendWeek.observe(viewLifecycleOwner) {
                    usersAdapter?.apply {
                        val start = items.size
                        items.addAll(it)
                        notifyItemRangeInserted(start, it.size)
                    }
                    isLoading = false
                }
            }
            TrendMonth -> {
                viewModel.loadMonth()
                viewModel.trendMonth.observe(viewLifecycleOwner) {
                    usersAdapter?.apply {
                        val start = items.size
                        items.addAll(it)
                        notifyItemRangeInserted(start, it.size)
                    }
                    isLoading = false
                }
            }
            TrendAll -> {
                viewModel.loadAll()
                viewModel.trendAll.observe(viewLifecycleOwner) {
                    usersAdapter?.apply {
                        val start = items.size
                        items.addAll(it)
                        notifyItemRangeInserted(start, it.size)
                    }
                    isLoading = false
                }
            }
            else -> {
            }
        }

        // Posting null after showing an error means a later redelivery of the same value to this
        // observer shows nothing, because of the null check.
        viewModel.error.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.root.showError(it)
                isLoading = false
                viewModel.error.postValue(null)
            }
        }

        viewModel.loading.observe(viewLifecycleOwner) {
            binding.progress.setVisible(it)
        }

        // Load the next page once the last item is fully visible
        binding.items.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)


                val llm = recyclerView.layoutManager as LinearLayoutManager?
                if (!isLoading && llm != null && usersAdapter != null) {
                    // With 20 items, this holds once position 19 is fully visible. With an empty
                    // adapter, both sides are -1 (no visible position), so the condition holds as
                    // well.
                    if (llm.findLastCompletelyVisibleItemPosition() == usersAdapter!!.items.size - 1) {
                        loadMore(type)
                        // This flag is cleared by the trend observer when a page arrives, or by the
                        // error observer. Until then, further scrolls request nothing.
                        isLoading = true
                    }
                }
            }
        })
    }

    /**
     * Emptying the view model's list values means that, if those lists are redelivered to a newly
     * created view's observer, they add no rows.
     */
    override fun onDestroyView() {
        fragmentTrendingBinding = null
        viewModel.trendAll.value?.clear()
        viewModel.trendWeek.value?.clear()
        viewModel.trendMonth.value?.clear()
        viewModel.trendToday.value?.clear()
        super.onDestroyView()
    }

    /**
     * The callback runs only on the positive button, and the negative button just dismisses the
     * dialog.
     */
    private fun showYesNoDialog(onUnsubscribed: () -> Unit) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(getString(R.string.unfollow_title))
        builder.setPositiveButton(R.string.yes) { _, _ ->
            onUnsubscribed()
        }
        builder.setNegativeButton(R.string.no) { _, _ ->
        }
        builder.setMessage(getString(R.string.unfollow_message))
        builder.create().show()
    }

    /**
     * For each type, this calls the same view model method as the first load in onViewCreated.
     */
    @SuppressLint
    private fun loadMore(type: UsersListType) {
        when (type) {
            TrendToday -> {
                viewModel.loadToday()
            }
            TrendWeek -> {
                viewModel.loadWeek()
            }
            TrendMonth -> {
                viewModel.loadMonth()
            }
            TrendAll -> {
                viewModel.loadAll()
            }
            else -> {
            }
        }
    }

    /**
     * Own profile opens without an id, and any other profile opens by userId.
     */
    override fun onItemClicked(isSelf: Boolean, userId: Int) {
        if (isSelf) {
            requireContext().openProfile(isSelf = true)
        } else {
            requireContext().openProfile(userId)
        }
    }

    /**
     * A null isSubscribed counts as not subscribed and takes the subscribe branch. The local flag
     * is flipped right after the view model call, and the row at position is redrawn.
     */
    override fun onSubscribeClicked(user: ProfileData, position: Int) {
        if (user.isSubscribed == true) {
            // Unsubscribing happens only after the user confirms in the dialog.
            showYesNoDialog {
                viewModel.unSubscribe(user.id)
                user.isSubscribed = false
                usersAdapter?.notifyItemChanged(position)
            }
        } else {
            viewModel.subscribe(user.id)
            user.isSubscribed = true
            usersAdapter?.notifyItemChanged(position)
        }
    }
}
