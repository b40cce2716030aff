/*
 * Shows a paged grid of posts with a row of recommended users, connecting a view holder to a view
 * model and to a shared content state store. onViewCreated builds the view holder and subscribes
 * it to loading, errors, posts, recommendations and deletion changes. It restores scroll state and
 * starts the first load only when the view model has no cursor yet. onDestroyView hands the
 * current list and recycler state back to the view model and drops the view holder, so later
 * callbacks do nothing through the null-safe calls. Item taps seed the shared data holder before
 * opening the reels or post screens.
 */
package org.elvefen.grid_posts

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import org.elvefen.content_base.state.ContentDataHolder
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentProvenance
import org.elvefen.domain.model.ContentProvenanceSource
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.Post
import org.elvefen.generateProfileUrl
import org.elvefen.grid_posts.vh.GridPostsFragmentVH
import org.elvefen.grid_posts.vm.GridPostsViewModel
import org.elvefen.openPostActivity
import org.elvefen.openProfile
import org.elvefen.openReels
import org.elvefen.request.models.UserModel
import org.elvefen.services.views.BusinessAccountsListActivity
import org.elvefen.showError
import org.elvefen.showQr
import org.elvefen.trending.views.activities.TrendingActivity
import org.elvefen.users.callback.OtherUserItemCallBack
import org.thoughtcrime.securesms.NewConversationActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.main.MainActivityListHostFragment
import org.thoughtcrime.securesms.stories.tabs.ConversationListTabsViewModel

class GridPostsFragment : Fragment(R.layout.fragment_grid_posts), GridPostsCallback, OtherUserItemCallBack {

    /**
     * Scoped to the activity so a back press changes tab state that the activity and sibling
     * fragments share.
     */
    private val tabsViewModel by viewModels<ConversationListTabsViewModel>(ownerProducer = { requireActivity() })
    internal val viewModel by viewModel<GridPostsViewModel>()
    private val sharedPreferences by inject<SharedPreferences>(qualifier = named("analyticsPrefs"))
    private val dataHolder by inject<ContentDataHolder>()
    internal val stateStore by inject<ContentStateStore>()

    private var viewHolder: GridPostsFragmentVH? = null

    /**
     * Pagination guard: onPagination sets it, and it is cleared when posts emit or the view is
     * destroyed.
     */
    private var isLoading: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewHolder = GridPostsFragmentVH(this, this).apply {
            onViewCreated(view)
        }
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            viewHolder?.onLoading(loading)
        }
        // The error is reset to null after showing, because LiveData delivers its latest value to
        // a new observer and a recreated view would otherwise show the same error again.
        viewModel.error.observe(viewLifecycleOwner) { e ->
            if (e != null) {
                view.showError(e)
                viewModel.error.postValue(null)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.recommendationUsers.collect { items ->
                    viewHolder?.setRecommendationUser(items)
                }
            }
        }

        // When the view model sets forceOnline, the next emission replaces the list instead of
        // going through onData. The flag is reset here, so only that one emission replaces.
        viewModel.posts.observe(viewLifecycleOwner) { data ->
            if (viewModel.forceOnline) {
                viewModel.forceOnline = false
                viewHolder?.replaceData(data)
            } else {
                viewHolder?.onData(data)
            }
            isLoading = false
        }
        // Runs once per view creation; a null state leaves the list at its default position.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.restoreRecyclerViewState()?.let { state ->
                viewHolder?.restoreRecyclerState(state)
            }
        }

        // Remove deleted posts whenever the delete version changes
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each new delete version makes the view holder check its current list against the
                // store again.
                stateStore.deleteVersion.collect {
                    viewHolder?.removeDeletedPosts(stateStore)
                }
            }
        }

        // A non-null cursor means the view model already holds pages, so a recreated view does not
        // load again.
        if (viewModel.nextCursor == null)
            viewModel.loadData()

        // Bound to the view lifecycle and always enabled, so back selects the chats tab instead of
        // popping this screen.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    tabsViewModel.onChatsSelected()
                }
            })

        (requireParentFragment().parentFragment as? MainActivityListHostFragment)?.setGoToTop {
            viewHolder?.scrollToFirstPosition()
        }
    }

    override fun onDestroyView() {
        (requireParentFragment().parentFragment as? MainActivityListHostFragment)?.setGoToTop(null)
        viewHolder?.let { vh ->
            viewModel.onDestroy(vh.getData(), vh.getRecyclerState())
            vh.onDestroyView()
        }
        viewHolder = null
        isLoading = false
        super.onDestroyView()
    }

    override fun swipeRefresh() {
        viewModel.refresh()
    }

    override fun onPagination() {
        // If two pagination events arrive before posts emit, only the first calls loadPosts.
        if (!isLoading) {
            isLoading = true
            viewModel.loadPosts()
        }
    }

    override fun onBusinessListPressed() {
        startActivity(Intent(context, BusinessAccountsListActivity::class.java))
    }

    override fun onContactsBtnPressed() {
        startActivity(Intent(requireContext(), NewConversationActivity::class.java))
    }

    override fun onStickersBtnPressed() {
        requireCallback().onStickerBtnPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Does not call super, so no state is saved
    }

    override fun onTrendingBtnBtnPressed() {
        startActivity(TrendingActivity.newIntent(requireContext()))
    }

    override fun onMarketBtnBtnPressed() {
        requireCallback().onMarketBtnPressed()
    }

    override fun onSearchBtnBtnPressed() {
        // Navigates only while this fragment is the current destination, because the action is
        // defined from gridPostsFragment and would fail from any other destination.
        findNavController().currentDestination?.let { currentDest ->
            if (currentDest.id == R.id.gridPostsFragment)
                findNavController().navigate(R.id.action_gridPosts_to_searchFragment)
        }
    }

    override fun onQrCodeBtnBtnPressed() {
        // Reads the username from the analytics preferences; a missing or empty value shows no QR
        // code.
        val username = sharedPreferences.getString("username", null)
        if (!username.isNullOrEmpty()) {
            val link = generateProfileUrl(username)
            requireContext().showQr(link)
        }
    }

    override fun onSeeAllRecommendationBtnBtnPressed() {
        startActivity(
            Intent(context, BusinessAccountsListActivity::class.java)
                .putExtra("route", true)
        )
    }

    override fun onItemPressed(post: Post, position: Int) {
        // A post without media ignores the tap.
        val media = post.medias?.firstOrNull() ?: return
        // Media of type 2 opens reels seeded with this single post; any other type opens the post
        // pager over the whole loaded list.
        if (media.type == 2) {
            dataHolder.setSeed(stateStore
                .applyOverrides(post)
                .let { p ->
                    ContentItem(p, ContentProvenance(ContentProvenanceSource.EXPLORE, pagePosition = position))
                })
            requireContext().openReels(ContentSource.Recommendations)
        } else {
            val currentData = viewHolder?.getData() ?: emptyList()
            // Deleted posts are dropped and overrides applied, but pagePosition keeps the original
            // index. If post 1 of 0, 1, 2 is deleted, the items carry positions 0 and 2.
            val allItems = currentData.mapIndexedNotNull { idx, p ->
                if (stateStore.isDeleted(p.id)) null
                else stateStore.applyOverrides(p).let { item ->
                    ContentItem(item, ContentProvenance(ContentProvenanceSource.EXPLORE, pagePosition = idx))
                }
            }
            // Index in the filtered list. If the tapped post is not found there, it is -1 and
            // nothing opens.
            val index = allItems.indexOfFirst { it.post.id == post.id }
            if (index >= 0) {
                dataHolder.set(allItems, index, viewModel.nextCursor)
                requireContext().openPostActivity(ContentSource.Recommendations)
            }
        }
    }

    override fun userItemPressed(user: UserModel) {

    }

    override fun userFollowPressed(user: UserModel) {

    }

    override fun openProfile(userId: Int) {
        context?.let { it.openProfile(userId) }
    }

    /**
     * The user is removed from the view at once, then the view model is told.
     */
    override fun declineRecommendedUser(userId: Int) {
        viewHolder?.removeRecommendedUser(userId)
        viewModel.declineRecommendedUser(userId)
    }

    private fun requireCallback(): StickerClickCallback {
        // Precondition: the grandparent fragment must implement StickerClickCallback, otherwise
        // this cast throws.
        return requireParentFragment().parentFragment as StickerClickCallback
    }

    /**
     * Implemented by the grandparent fragment to receive the sticker and market button presses.
     */
    interface StickerClickCallback {
        fun onStickerBtnPressed()
        fun onMarketBtnPressed()
    }
}
