/*
 * Runs a user search screen. Text changes and scroll pagination call into ContactsViewModel, and
 * its error, loading and users LiveData feed SearchUserFragmentViewHolder. StoryRingViewModel and
 * StorySeenStore flows redraw story rings and open the story viewer. The businessListFragment
 * argument picks the mode: when it is true, searches pass 1 and back navigation only pops. When
 * arguments are absent, onResume tells the grandparent callback that search opened and loads
 * recommendations and history. Opening a profile records the user in search history, and a profile
 * result that reports a block removes that user again.
 */
package org.elvefen.contacts.view.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.contacts.SearchHistoryCallback
import org.elvefen.contacts.vh.SearchUserFragmentViewHolder
import org.elvefen.contacts.viewmodel.ContactsViewModel
import org.elvefen.openProfile
import org.elvefen.openStoriesViewer
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.UserModel
import org.elvefen.showError
import org.elvefen.stories_v2.ring.StoryRingViewModel
import org.elvefen.stories_v2.state.StorySeenStore
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.conversationlist.ConversationListFragment
import org.thoughtcrime.securesms.databinding.FragmentSearchUserBinding
import org.thoughtcrime.securesms.util.ViewUtil

class SearchUserFragment : Fragment(R.layout.fragment_search_user), KoinComponent, SearchUserFragmentCallBack, SearchHistoryCallback {
    private lateinit var binding: FragmentSearchUserBinding
    /**
     * Set true when onPagination requests a page and cleared only when loading emits false, so
     * repeated scroll callbacks during a fetch send no duplicate requests.
     */
    private var isLoading = false
    internal val viewHolder: SearchUserFragmentViewHolder = SearchUserFragmentViewHolder(this, this)
    /**
     * Resolved straight from Koin with get(), unlike storyRingViewModel, which uses the
     * viewModel() delegate.
     */
    private val viewModel: ContactsViewModel = get()
    internal val storyRingViewModel: StoryRingViewModel by viewModel()
    private val seenStore: StorySeenStore = get()
    /**
     * True from a text change until the next users emission, so onData can tell the first page of
     * a query from later pages.
     */
    private var isNewSearch = true
    /**
     * Null only when the fragment has no arguments bundle, because getBoolean yields false for a
     * missing key; onResume relies on that difference between null and false.
     */
    private val businessListFragment: Boolean? by lazy {
        arguments?.getBoolean("businessListFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = FragmentSearchUserBinding.bind(view)

        viewHolder.onViewCreated(view)

        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                view.showError(error)
                // Posting null consumes the error, so a re-attached observer is not handed the
                // same message again.
                viewModel.error.postValue(null)
            }
        }

        viewModel.loading.observe(viewLifecycleOwner) { isLoading ->
            viewHolder.onLoading(isLoading)
            if (isLoading.not()) this.isLoading = false
        }

        viewModel.users.observe(viewLifecycleOwner) { users ->
            viewHolder.onData(users, isNewSearch)
            isNewSearch = false
        }

        // Observe events to open story viewer
        viewLifecycleOwner.lifecycleScope.launch {
            storyRingViewModel.open.collect { source ->
                requireContext().openStoriesViewer(source)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            storyRingViewModel.error.collect {
                Toast.makeText(requireContext(), R.string.StoriesStrip_couldnt_load_story, Toast.LENGTH_SHORT).show()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            storyRingViewModel.loadingAuthorId.collect { authorId ->
                viewHolder.refreshStoryRings(authorId)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Each seen-state version bump redraws the rings, keeping the author whose story is
            // currently loading.
            seenStore.version.collect {
                viewHolder.refreshStoryRings(storyRingViewModel.loadingAuthorId.value)
            }
        }


        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Same branching as onBackBtnPressed: business mode only pops, while other
                    // modes also notify the conversation list.
                    if (businessListFragment == true) {
                        findNavController().popBackStack()
                    } else {
                        requireCallback().onSearchClosed()
                        findNavController().popBackStack()
                    }
                }
            }
        )

        if (businessListFragment == true) {
            activity?.window?.statusBarColor = resources.getColor(R.color.link_color_background)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

        viewHolder.onDestroyView()
        // Clears the shared list so a recreated view does not start from the previous results.
        viewModel.users.value = null
    }

    override fun onPagination() {
        if (isLoading.not()) {
            viewModel.searchContacts(
                viewHolder.searchTxt, (if (businessListFragment == true) 1 else null)
            )
            isLoading = true
        }
    }

    override fun onSearchTextChange(text: String) {
        isNewSearch = true
        // The paging state and shown rows are reset before the new query, so pages from the old
        // text are not mixed in.
        viewModel.resetPagination()
        viewHolder.clearData()
        viewModel.searchContacts(text, (if (businessListFragment == true) 1 else null))
    }

    override fun onStoryAvatarTap(user: ProfileData, avatarRect: Rect) {
        storyRingViewModel.openStory(
            authorId = user.id.toString(),
            avatarUrl = user.avatars?.small?.url?.takeIf { it.isNotEmpty() } ?: user.avatar,
            hero = avatarRect,
        )
    }

    override fun onUserItemClick(user: ProfileData) {
        requireContext().openProfile(user.id)
        // The history entry is stamped with the current time; its fourth field is left null.
        viewModel.insertUserToHistory(
            user = UserModel(
                user.id,
                user.profileName,
                user.username,
                null,
                user.avatar,
                user.isSelf,
                user.membershipTypes,
                System.currentTimeMillis(),
            )
        )
    }

    override fun onBackBtnPressed() {
        if (businessListFragment == true) {
            findNavController().popBackStack()
        } else {
            requireCallback().onSearchClosed()
            findNavController().popBackStack()
        }
        if (isKeyboardOpen(requireContext())) {
            ViewUtil.hideKeyboard(requireContext(), binding.root)
        }
    }

    fun requireCallback(): ConversationListFragment.Callback {
        // Assumes the parent's parent implements the callback; the cast throws if it does not, and
        // requireParentFragment throws if there is no parent.
        return (requireParentFragment().parentFragment as ConversationListFragment.Callback)
    }

    override fun removeUser(user: UserModel, position: Int) {
        viewModel.deleteUserFromSearchHistory(user.id)
        viewHolder.removeUser()
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as
     * registerForActivityResult requires.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                val data: Intent? = result.data
                val isBlocked = data?.getBooleanExtra(
                    IS_BLOCKED,
                    false
                )
                val userId = result.data?.getIntExtra(USER_ID, 0)
                // In effect, history is pruned only when isBlocked is true and userId is non-null
                // and non-zero. A missing extra reads as 0 and is skipped, and a null id passes
                // the test but let does nothing.
                if (isBlocked==true && (userId != 0 || userId == null)) {
                    userId?.let { viewModel.deleteUserFromSearchHistory(it) }
                }
            }catch (_: Exception)
            {}
        }
    }

    override fun userItemPressed(user: UserModel) {
        // Your own profile opens directly; other profiles go through the launcher so a block
        // result can come back.
        if (user.isSelf == true) {
            requireContext().openProfile(user.id, isSelf = true)
        } else {
            val intent = Intent(requireContext(), ProfileActivity::class.java).apply {
                putExtra("id", user.id)
            }
            activityResultLauncher.launch(intent)
        }
        // Recorded even while the profile is still open, so the history reflects the tap whatever
        // the result.
        viewModel.insertUserToHistory(
            UserModel(
                user.id,
                user.profileName,
                user.username,
                null,
                user.avatar,
                user.isSelf,
                user.membershipTypes,
                System.currentTimeMillis(),
            )
        )
    }

    override fun onResume() {
        super.onResume()
        // Only the default mode with no arguments shows recommendations and history.
        if (businessListFragment == null) {
            requireCallback().onSearchOpened()
            viewLifecycleOwner.lifecycleScope.launch {
                // Empty emissions are ignored, so they never replace history that is already
                // shown.
                viewModel.combinedUsers.collect { combinedList ->
                    if (combinedList.isNotEmpty()) viewHolder.setHistoryData(combinedList)
                }
            }
            viewModel.loadDataRecommendedUsers()
            viewModel.getSearchHistoryData()
        }
    }

    fun isKeyboardOpen(context: Context): Boolean {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // True while some view is connected to the input method for text entry.
        return imm.isAcceptingText
    }

    companion object {
        /**
         * Extra keys read from the profile activity's result intent.
         */
        const val IS_BLOCKED = "isBlocked"
        const val USER_ID = "userId"
    }

}
