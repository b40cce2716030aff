/*
 * Shows one filtered list of activity entries inside a pager hosted by
 * ActivitiesAndGuestsActivity, with the filter chosen by an integer in the fragment arguments.
 * onCreateView reads that integer and inflates the binding. onViewCreated then feeds
 * ActivitiesViewModel LiveData into FragmentActivitiesVh, which owns the list UI, and loads data
 * at once only when this fragment's page is the pager's current one. Two flags control loading:
 * dataLoaded makes a tab load once until resetData clears it, and isLoading stops scroll
 * pagination from sending a second request before items arrive. Tapping a locked item without a
 * membership opens a purchase sheet, and a purchase makes the host activity reset and reload all
 * data.
 */
package org.elvefen.guests.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.koin.android.ext.android.getKoinScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.repository.GuestsThreadRepository
import org.elvefen.guests.viewmodels.ActivitiesViewModel
import org.elvefen.openProfile
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.ActivitiesModel
import org.signal.core.util.concurrent.SignalExecutors
import org.signal.core.util.concurrent.SimpleTask
import org.thoughtcrime.securesms.databinding.FragmentActivitiesBinding


/**
 * Argument key written by newInstance and read by onCreateView.
 */
private const val VIEW_TYPE_KEY = "view_type"
class FragmentActivities() : Fragment(), GuestsCallback, GuestProvider, KoinComponent {

    enum class ActivitiesType {
        All, Guests, Screenshots, Unfollows, Follows, Shares, Downloads, Favorites
    }

    /**
     * Only onItemClicked writes this, just before the purchase sheet opens, and it stays set
     * afterwards.
     */
    override var selectedGuest: ActivitiesModel? = null
        private set

    override fun refreshData() {}

    private var _binding: FragmentActivitiesBinding? = null
    /**
     * Usable only between onCreateView and onDestroyView; any other access throws
     * IllegalStateException from checkNotNull.
     */
    private val b get() = checkNotNull(_binding)
    /**
     * Set by onPagination before it requests a page, and cleared only when the items observer
     * receives a non-null list.
     */
    private var isLoading = false
    /**
     * True after loadIfNeeded or reload, false after resetData.
     */
    private var dataLoaded = false
    private val viewHolder = FragmentActivitiesVh(this)
    private var viewType = ActivitiesType.All
    /**
     * Resolved from Koin when the fragment object is built, so it outlives view recreation, unlike
     * the binding.
     */
    private var viewModel: ActivitiesViewModel = get()
    /**
     * Lazy, so the scope lookup waits until first use (Guests tab setup or an item tap), when the
     * fragment is attached.
     */
    private val myProfileViewModel: MyProfileViewModel by lazy { getKoinScope().get<MyProfileViewModel>() }


    companion object {
        @JvmStatic
        fun newInstance(viewType: Int): FragmentActivities {
            // The int is an ActivitiesType ordinal; for example, newInstance(2) gives Screenshots.
            return FragmentActivities().apply {
                val args = Bundle().apply {
                    putInt(VIEW_TYPE_KEY, viewType)
                }
                arguments = args
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        arguments?.let {
            // A missing key falls back to All (ordinal 0); an index outside 0..7 throws from
            // entries[index].
            val index = it.getInt(VIEW_TYPE_KEY, ActivitiesType.All.ordinal)
            viewType = ActivitiesType.entries[index]
        }



        _binding = FragmentActivitiesBinding.inflate(inflater, container, false)

        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewHolder.onViewCreated(b)

        // region Observers
        viewModel.items.observe(viewLifecycleOwner) {
            // Any emission, even null, stops the pull-to-refresh spinner.
            b.swipeRefresh.isRefreshing = false
            it?.let {
                viewHolder.addData(it)
                isLoading = false
            }
        }

        viewModel.showShimmer.observe(viewLifecycleOwner) {
            viewHolder.showShimmer(it!!)
        }

        viewModel.loading.observe(viewLifecycleOwner) {
            viewHolder.loadingState(it!!)
            if (!it) {
                b.swipeRefresh.isRefreshing = false
            }
        }

        viewModel.emptyData.observe(viewLifecycleOwner) { isEmpty ->
            viewHolder.emptyState(viewType, isEmpty!!)
            // Only notify activity if this tab is currently visible
            if (isCurrentlyVisibleTab()) {
                onEmptyStateChanged(isEmpty)
            }
        }

        viewModel.purchasedItem.observe(viewLifecycleOwner) {
            it?.let {
                viewHolder.updateItem(it)
            }
        }
        // endregion

        when (viewType) {

            ActivitiesType.Guests -> {
                // Opening the guests tab clears the guest count and marks guest threads read on a
                // background executor; the completion callback does nothing.
                myProfileViewModel.clearGuestsCount()
                // A null context returns from onViewCreated here, which also skips the first load
                // and the swipe-refresh listener below.
                val context = context ?: return
                SimpleTask.run(
                    SignalExecutors.BOUNDED, {
                        GuestsThreadRepository.markAsRead(context)
                    }, {}
                )

            }
            else -> {}
        }

        // Only load if this tab is currently visible
        if (isCurrentlyVisibleTab()) {
            // Hidden tabs don't load now; their first load waits for a call to loadIfNeeded or
            // reload.
            loadIfNeeded()
        }

        b.swipeRefresh.setOnRefreshListener {
            // Requests this tab's items again, then passes itself to the activity, which decides
            // which other tabs to refresh.
            viewModel.refreshData()
            loadData()
            // Also refresh the other tabs of the activity
            (activity as? ActivitiesAndGuestsActivity)?.refreshOtherFragments(this)
        }
    }

    override fun openProfile(model: ActivitiesModel) {
        // A locked item leads to the premium purchase only when the profile has no membership
        // types; a missing profile value also counts as none.
        if (!model.isUnlocked && myProfileViewModel.myProfileData.value?.membershipTypes.isNullOrEmpty()
        ) {
            (activity as? ActivitiesAndGuestsActivity)?.launchBuyPremium()
        } else {
            context?.openProfile(
                profileId = model.getNumericUserId(),
                username = model.user?.username,
                forawradedUUID = model.uuid
            )
        }
    }

    override fun onItemClicked(model: ActivitiesModel, isBoughtInvoke: (Boolean) -> Unit) {

        // Same lock and membership test as openProfile; unlocked items or members go straight to
        // the profile.
        if (!model.isUnlocked && myProfileViewModel.myProfileData.value?.membershipTypes.isNullOrEmpty()
        ) {
            selectedGuest = model
            GuestInfoBottomSheet.instance(
                onResult = { boughtItem ->
                    when (boughtItem) {
                        "guestPurchased", "activityPurchased" -> {
                            isBoughtInvoke.invoke(true)
                            val activity = activity as ActivitiesAndGuestsActivity
                            activity.resetAndReloadAllData()
                        }
                        else -> {
                            isBoughtInvoke.invoke(false)
                        }
                    }
                },
                onPremium = { isBlocked ->
                    if (isBlocked) {
                        val activity = activity as ActivitiesAndGuestsActivity
                        activity.resetAndReloadAllData()
                    }
                }
            ).show(childFragmentManager, "BOTTOM")
        } else {
            openProfile(model)
        }
    }

    override fun onPagination(totalItem: Int, lastVisibleItem: Int) {
        if (isLoading) {
            return
        }
        // Pages only when the last visible position is the final item: with totalItem 20, a load
        // happens at lastVisibleItem 19.
        if (lastVisibleItem == totalItem - 1) {
            isLoading = true
            loadData()
        }
    }

    private fun loadData() {
        // Maps this fragment's enum onto the view model's type value for each case.
        when (viewType) {
            ActivitiesType.Guests -> {
                viewModel.loadItems(ActivitiesViewModel.ActivitiesType.GUEST.type)
            }

            ActivitiesType.All -> {
                viewModel.loadItems(ActivitiesViewModel.ActivitiesType.ALL.type)
            }

            ActivitiesType.Screenshots -> {
                viewModel.loadItems(ActivitiesViewModel.ActivitiesType.SCREENSHOT.type)
            }

            ActivitiesType.Unfollows -> {
                viewModel.loadItems(ActivitiesViewModel.ActivitiesType.UNFOLLOWERS.type)
            }

            // Follows also has no pager index (see isCurrentlyVisibleTab), so it never counts as
            // the visible tab.
            ActivitiesType.Follows -> {
                // Nothing is loaded for this type
            }

            ActivitiesType.Shares -> {
                viewModel.loadItems(ActivitiesViewModel.ActivitiesType.SHARES.type)
            }

            ActivitiesType.Downloads -> {
                viewModel.loadItems(ActivitiesViewModel.ActivitiesType.DOWNLOADS.type)
            }

            ActivitiesType.Favorites -> {
                viewModel.loadItems(ActivitiesViewModel.ActivitiesType.FAVORITES.type)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the destroyed view isn't held by the fragment.
        _binding = null
    }

    fun loadIfNeeded() {
        // Later calls do nothing until resetData clears the flag.
        if (dataLoaded) return
        dataLoaded = true
        loadData()
    }

    fun resetData() {
        dataLoaded = false // Reset the flag
        // Clears the view model's list but does not load; the next loadIfNeeded call fetches
        // again.
        viewModel.resetGuests()
    }

    fun reload() {
        // Unlike loadIfNeeded, this loads whatever the flag says.
        dataLoaded = true
        loadData()
    }

    override fun isAtTop(): Boolean {
        return viewHolder.recyclerViewCanScrollVertically()
    }

    override fun setOnScrollChangedListener(onScroll: () -> Unit) {
        // Each call adds another listener and none are removed; it needs the view to exist.
        b.rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int, dy: Int) { onScroll() } })
    }

    override fun onEmptyStateChanged(isEmpty: Boolean) {
        val activity = activity as? ActivitiesAndGuestsActivity
        activity?.onEmptyStateChanged(isEmpty)
    }

    fun notifyEmptyStateToActivity() {
        // Replays the last empty state; if none has been emitted yet, nothing is sent.
        val currentEmptyState = viewModel.emptyData.value
        if (currentEmptyState != null) {
            onEmptyStateChanged(currentEmptyState)
        }
    }

    private fun isCurrentlyVisibleTab(): Boolean {
        // False when hosted by any other activity, which turns off auto-loading and empty-state
        // reporting.
        val activity = activity as? ActivitiesAndGuestsActivity ?: return false
        val currentTabIndex = activity.binding.viewpager.currentItem

        // These indexes must follow the pager's page order; Follows uses -1, which never matches.
        val thisTabIndex = when (viewType) {
            ActivitiesType.All -> 0
            ActivitiesType.Guests -> 1
            ActivitiesType.Screenshots -> 2
            ActivitiesType.Shares -> 3
            ActivitiesType.Downloads -> 4
            ActivitiesType.Unfollows -> 5
            ActivitiesType.Favorites -> 6
            ActivitiesType.Follows -> -1
        }

        return currentTabIndex == thisTabIndex
    }

    override fun onResume() {
        super.onResume()
        // Notify activity if this tab is currently visible
        if (isCurrentlyVisibleTab()) {
            // Sends the cached empty state again on resume, so the activity matches the visible
            // tab after returning.
            notifyEmptyStateToActivity()
        }
    }
}
