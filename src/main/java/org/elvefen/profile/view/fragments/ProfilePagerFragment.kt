/*
 * Shows one profile tab (posts grid, reels, reposts, gifts or collections) for either the
 * signed-in user (userId 0) or another user. newInstance stores the arguments and onCreate reads
 * them. onViewCreated builds the view holder, observes ProfileViewModel and the deleted-post flow,
 * then calls loadData, which picks a loader by view type and owner. The view holder calls back for
 * paging, clicks and the gift switch. The shared isLoading flag blocks overlapping page loads
 * until a posts or gift result arrives. For the user's own grid inside ProfileLandingFragment,
 * sticky upload events show an uploading post and refresh the list when it completes.
 */
package org.elvefen.profile.view.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.torrilio.util.SafeIntentHelper
import org.elvefen.base.ui.components.post.PostViewType
import org.elvefen.content_base.state.ContentDataHolder
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.ContentProvenanceSource
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.Post
import org.elvefen.openGiftBottomSheet
import org.elvefen.openPostActivity
import org.elvefen.openReels
import org.elvefen.postuploader.events.PostUploadProgressEvent
import org.elvefen.postuploader.models.PostUploadStatus
import org.elvefen.postuploader.models.UploadingPostItem
import org.elvefen.profile.viewmodel.ProfileViewModel
import org.elvefen.request.models.Gift
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.PrivacySettingsParams
import org.elvefen.request.models.PrivacySettingsRequest
import org.thoughtcrime.securesms.R

private const val DEFAULT_USER = 0

private const val MEMBERSHIP_TYPES = "membership_types"

private const val USER_ID_KEY = "user_id"

private const val VIEW_TYPE_KEY = "view_type"

class ProfilePagerFragment : Fragment(R.layout.fragment_profile_pager), KoinComponent, ProfilePagerFragmentViewHolder.CallBack,
    RefreshableProfile {

    /**
     * Set when onPaginationCallBack starts a load and cleared only by the posts observer or by a
     * non-null gift list.
     */
    private var isLoading = false
    private var membershipType : List<MembershipType>? = null
    /**
     * 0 selects the signed-in user's own loaders and screens. It stays 0 when the argument is
     * absent.
     */
    private var userId = 0
    internal var viewHolder : ProfilePagerFragmentViewHolder?= null
    private val viewModel: ProfileViewModel = get()
    private var viewType: PostViewType = PostViewType.Grid

    private val dataHolder: ContentDataHolder by inject()
    private val stateStore: ContentStateStore by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            userId = getInt("user_id")
            // A missing view_type falls back to Grid. The stored int is used as an index into
            // PostViewType.entries, so an out-of-range value throws.
            viewType = PostViewType.entries[getInt("view_type", PostViewType.Grid.ordinal)]
            membershipType = this.getParcelableArrayList("membership_types")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val isMine = userId == 0
        viewHolder = ProfilePagerFragmentViewHolder(this, ArrayList(membershipType  ?: emptyList()), isMine)
        viewHolder?.onViewCreated(view, viewType)

        // forceOnline marks the next result as a fresh load. Whichever of the posts or gift
        // observers runs first resets it, so only that one result is submitted with isNewLoad
        // true.
        viewModel.posts.observe(viewLifecycleOwner) {
            val isNewLoad = viewModel.forceOnline
            if (isNewLoad) viewModel.forceOnline = false
            viewHolder?.submitList(ArrayList(it ?: emptyList()), isNewLoad)
            isLoading = false
        }

        viewModel.privacySettings.observe(viewLifecycleOwner) {
            // giftsVisibility 1 means visible and the switch means hide. A null setting therefore
            // leaves the switch checked.
            val isGiftsVisible = it?.privacy?.giftsVisibility == 1
            viewHolder?.hideSwitch?.isChecked = !isGiftsVisible
        }

        viewModel.giftList.observe(viewLifecycleOwner) {
            // A null gift response is ignored and leaves isLoading set.
            if (it != null) {
                val isNewLoad = viewModel.forceOnline
                if(isNewLoad) viewModel.forceOnline = false

                viewHolder?.submitGiftList(ArrayList(it.gifts ?: emptyList()), isNewLoad)
                isLoading = false
            }
        }

        viewModel.emptyState.observe(viewLifecycleOwner) {
            // Skipped while an upload placeholder is shown, and also when the view holder is null.
            if (viewHolder?.hasUploadingPost() == false) {
                viewHolder?.emptyOrData(it)
            }
        }

        viewModel.loading.observe(viewLifecycleOwner) {
            viewHolder?.loadingState(it)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection pauses below STARTED and restarts on return. Each deleteVersion emission
            // makes the holder drop posts the store marks as deleted.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                stateStore.deleteVersion.collect {
                    viewHolder?.removeDeletedPosts(stateStore)
                }
            }
        }

        // The gifts hide switch only edits the signed-in user's settings, so it is hidden on other
        // profiles.
        if (userId != 0) viewHolder?.hideSwitch?.visibility = View.GONE

        // The isRegistered guard is needed because EventBus throws when the same subscriber is
        // registered twice.
        if (shouldListenToUploadEvents() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        loadData()
    }

    /**
     * Being sticky, this gets the last progress event as soon as the fragment registers. An upload
     * started before this view existed therefore still shows.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPostUploadProgress(event: PostUploadProgressEvent) {
        val progress = event.progress
        val uploadPrefs = requireContext().getSharedPreferences("post_upload", 0)
        // The cover image path is kept per post id in the post_upload preferences, and is empty
        // when none is stored.
        val coverPath = uploadPrefs.getString("cover_path_${progress.postId}", "") ?: ""
        val item = UploadingPostItem.fromProgress(requireContext(), progress).copy(coverImagePath = coverPath)

        when (progress.status) {
            PostUploadStatus.IDLE,
            PostUploadStatus.UPLOADING,
            PostUploadStatus.RETRYING,
            PostUploadStatus.CONFIRMING,
            PostUploadStatus.PROCESSING -> {
                viewHolder?.updateUploadingPost(item)
            }

            // The placeholder, the cover file and its preference key are removed. The sticky event
            // is cleared so it is not delivered again on the next registration, and the first page
            // is reloaded.
            PostUploadStatus.COMPLETED -> {
                viewHolder?.removeUploadingPost()
                val storedPrefs = requireContext().getSharedPreferences("post_upload", 0)
                val oldCover = storedPrefs.getString("cover_path_${progress.postId}", "").orEmpty()
                if (oldCover.isNotEmpty()) {
                    File(oldCover).takeIf { it.exists() }?.delete()
                }
                storedPrefs.edit()
                    .remove("cover_path_${progress.postId}")
                    .apply()
                EventBus.getDefault().removeStickyEvent(event)
                refreshData()
            }

            // Drops the placeholder and the stored path and clears the sticky event, but does not
            // reload.
            PostUploadStatus.FAILED -> {
                viewHolder?.removeUploadingPost()
                requireContext().getSharedPreferences("post_upload", 0)
                    .edit()
                    .remove("cover_path_${progress.postId}")
                    .apply()
                EventBus.getDefault().removeStickyEvent(event)
            }

            // Nothing to show until the upload actually starts
            PostUploadStatus.INITIATING -> {}
        }
    }

    /**
     * Only gift lists use the cursor. userId 0 picks the signed-in user's loaders. Collections
     * load only for the user's own profile, and any other view type loads nothing.
     */
    private fun loadData(cursor: String? = null) {
        when(viewType) {
            PostViewType.ReelsGrid -> {
                if (userId == 0) viewModel.loadMyReels()
                else viewModel.loadReels(userId)
            }

            PostViewType.Grid -> {
                if (userId == 0) viewModel.loadMyPosts()
                else viewModel.loadPosts(userId)
            }

            PostViewType.GiftList -> {
                if (userId == 0) {
                    viewModel.getMyProfileGiftList(cursor)
                    viewModel.getPrivacySettings()
                } else {
                    viewModel.getUserPrivacyParams(userId)
                    viewModel.getUserProfileGiftList(userId, cursor)
                }
            }

            PostViewType.Repost -> {
                if (userId == 0) viewModel.loadMyReposts()
                else viewModel.loadUserReposts(userId)
            }

            PostViewType.Collections -> {
                if (userId == 0) viewModel.loadCollections()
            }

            else -> {}
        }
    }

    /**
     * Upload events matter only for the user's own grid inside the landing fragment. onDestroyView
     * uses the same check to unregister.
     */
    private fun shouldListenToUploadEvents(): Boolean {
        return userId == 0 && viewType == PostViewType.Grid && parentFragment is ProfileLandingFragment
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (shouldListenToUploadEvents() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Empties the current posts list object in place. No LiveData update is sent.
        viewModel.posts.value?.clear()
        viewHolder?.onDestroyView()
    }

    override fun onPaginationCallBack(totalItem: Int, lastVisibleItem: Int) {
        // Loads the next page when the last visible index is the final item, for example index 19
        // of 20 items. For gift lists, any callback while idle also loads, using the index as a
        // string cursor such as "7".
        if (!isLoading && lastVisibleItem == totalItem - 1) {
            isLoading = true
            loadData(if (viewType == PostViewType.GiftList) lastVisibleItem.toString() else null)
        } else if (!isLoading && viewType == PostViewType.GiftList) {
            isLoading = true
            loadData(lastVisibleItem.toString())
        }
    }

    override fun onItemClick(postId: Long, items: ArrayList<Post>?, position: Int) {
        // Own reposts, own content, another user's reposts, or another user's content. The checks
        // run in that order.
        val source = when {
            userId == 0 && viewType == PostViewType.Repost -> ContentSource.MyReposts
            userId == 0 -> ContentSource.MyContent
            viewType == PostViewType.Repost -> ContentSource.UserReposts(userId)
            else -> ContentSource.UserContent(userId)
        }

        items?.let { posts ->
            val visible = posts
                .filter { !stateStore.isDeleted(it.id) }
                .map { stateStore.applyOverrides(it) }
            dataHolder.setPosts(
                ArrayList(visible),
                position,
                viewModel.contentCursor,
                ContentProvenanceSource.PROFILE,
            )
        }

        when (viewType) {
            PostViewType.ReelsGrid -> requireContext().openReels(source)
            PostViewType.Grid -> requireContext().openPostActivity(source)
            PostViewType.Repost -> requireContext().openReels(source)
            // Collections open with the same source whoever owns the profile.
            PostViewType.Collections -> requireContext().openPostActivity(ContentSource.Collections)
            else -> {}
        }
    }

    override fun onGiftClick(data: Gift?, membershipType: ArrayList<MembershipType>?) {
        val fromMe = userId == 0
        requireContext().openGiftBottomSheet(parentFragmentManager, data, membershipType?.toList(), fromMe)
    }

    override fun updateGiftsVisibility(isChecked: Boolean) {
        // A checked switch means hide, so it sends visibility 0. Unchecked sends 1.
        viewModel.updatePrivacySettings(
            PrivacySettingsRequest(
                settings = PrivacySettingsParams(
                    giftsVisibility = if (isChecked) 0 else 1
                )
            )
        )
    }

    override fun refreshData() {
        // Resets ViewModel paging state first, then reloads from the first page with a null
        // cursor.
        viewModel.refreshLoadData()
        loadData()
    }

    override fun onSaveInstanceState(outState: Bundle) {}

    companion object {
        /**
         * A null userId leaves user_id unset, so onCreate reads 0 and shows the signed-in user.
         * viewType must be a PostViewType ordinal.
         */
        @JvmStatic
        fun newInstance(
            userId: Int?,
            viewType : Int,
            viewerMembershipType: List<MembershipType>? = null,
        ) = ProfilePagerFragment().apply {
            val bundle = Bundle()
            userId?.let { bundle.putInt("user_id", it) }
            bundle.putInt("view_type", viewType)
            SafeIntentHelper.putParcelableArrayListSafe(bundle, "membership_types", viewerMembershipType ?: emptyList())
            arguments = bundle
        }
    }

}
