/*
 * Shows another user's profile, found by id, username, uuid or share id read from the arguments in
 * onCreate. onViewCreated wires the clicks, observes the view model's LiveData and collects the
 * story-ring flows while the view is STARTED, then asks viewModel.loadProfile for the profile.
 * Each profileData emission goes through bindProfile, which fills the header and builds the tabs
 * once the user id is known. A follow toggle is applied at once to the loaded ProfileData, to
 * ContentStateStore and to the button. Menu actions come back through the BottomSheetListener
 * overrides. binding exists only between onViewCreated and onDestroyView, so any method reached
 * outside that window returns early.
 */
package org.elvefen.profile.view.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import org.elvefen.base.ui.components.post.PostViewType
import org.elvefen.block.fragments.BottomSheetBlockAndReport
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.callPhone
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.ShareContentType
import org.elvefen.domain.model.ShareScope
import org.elvefen.forwardProfile
import org.elvefen.generateProfileUrl
import org.elvefen.getUserAvatar
import org.elvefen.isBusiness
import org.elvefen.openGiftPremiumActivity
import org.elvefen.openSimilarBusinessAccounts
import org.elvefen.profile.view.bottomsheets.ContactUsBottomSheet
import org.elvefen.profile.view.bottomsheets.LearnMoreBottomSheet
import org.elvefen.profile.view.bottomsheets.ProfileActionBottomSheet
import org.elvefen.profile.view.bottomsheets.SendRequestBottomSheet
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.profile.viewmodel.ProfileViewModel
import org.elvefen.profile.viewmodel.requestGenerateShare
import org.elvefen.report.view.ComplaintBottomSheet
import org.elvefen.request.models.GenerateShareParams
import org.elvefen.request.models.ProfileData
import org.elvefen.showError
import org.elvefen.showQr
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.user_level.OtherUserLevelBottomSheet
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentProfileBinding
import org.thoughtcrime.securesms.profiles.manage.EditAboutFragment

/**
 * Another user's profile: header, counts (followers and following open their lists), follow,
 * message-request and level buttons, a business's "learn more" and contact sheets and its category
 * (opening similar accounts), story ring on the avatar, the menu (share, forward, QR, block, report, gift)
 * and the posts, videos, reposts and gifts tabs. Start destination of profile_navigation when the
 * profile is not the user's own.
 */
class ProfileFragment : Fragment(R.layout.fragment_profile), RefreshableProfile,
    ProfileActionBottomSheet.BottomSheetListener {

    /**
     * Resolved from the fragment's Koin scope when the fragment is constructed, whereas the `by
     * inject()` fields below are resolved lazily on first use.
     */
    internal val viewModel: ProfileViewModel = getKoinScope().get()
    /**
     * Receives the new follow state, keyed by the user id as a string, whenever toggleFollow runs.
     */
    internal val stateStore: ContentStateStore by inject()
    private val myProfileViewModel: MyProfileViewModel by inject()
    private val seenStore: StorySeenStore by inject()
    private val businessViewModel: BusinessViewModel by inject()
    /**
     * LazyThreadSafetyMode.NONE skips locking, so every access must happen on one thread; here the
     * accesses come from click handlers, lifecycleScope coroutines and renderProfileStoryRing.
     */
    private val storyRingViewModel by lazy(
        LazyThreadSafetyMode.NONE,
        StoryRingViewModelProvider(this, null, FragmentProvider(this), null, null)
    )

    /**
     * Null until known. It comes from the arguments or from the first bound profile with a nonzero
     * id, and tabs and the followers lists wait on it.
     */
    internal var userId: Int? = null
    private var username: String? = null
    private var uuid: String? = null
    private var shareProfileId: String? = null
    /**
     * Non-null only from onViewCreated until onDestroyView.
     */
    private var binding: FragmentProfileBinding? = null
    /**
     * Holds the number while the permission dialog is open. The result callback reads it and
     * clears it, so a later grant cannot dial an old number.
     */
    private var pendingPhone: String? = null

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires.
     */
    private val callPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val phone = pendingPhone
        pendingPhone = null
        if (granted && phone != null) requireContext().callPhone(phone)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            // profile_navigation delivers a missing id as 0, which names no user.
            userId = args.getInt("id", 0).takeIf { it != 0 }
            // Empty strings become null, so loadProfile receives only identifiers that can name a
            // user.
            username = args.getString("username")?.takeIf { it.isNotEmpty() }
            uuid = args.getString("uuid")?.takeIf { it.isNotEmpty() }
            shareProfileId = args.getString("share_profile_id")?.takeIf { it.isNotEmpty() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentProfileBinding.bind(view)
        this.binding = binding

        binding.toolbar.setNavigationOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        // The root view is the pull-to-refresh container; its spinner is stopped by the
        // profileData and error observers.
        binding.root.setOnRefreshListener { refreshData() }
        binding.more.setOnClickListener { openMenu() }
        binding.followButton.setOnClickListener { toggleFollow() }
        binding.avatar.setOnClickListener { openStory() }
        binding.messageButton.setOnClickListener { openMessageRequest() }
        binding.learnMoreButton.setOnClickListener {
            // Does nothing until bindProfile has requested the business info for a business
            // profile and that info has arrived.
            val info = businessViewModel.businessAccountInfo.value ?: return@setOnClickListener
            val profile = viewModel.profileData.value
            LearnMoreBottomSheet.create(info, profile?.description, profile?.businessCategory?.name).show(childFragmentManager, "LEARN_MORE")
        }
        binding.contactButton.setOnClickListener {
            val info = businessViewModel.businessAccountInfo.value ?: return@setOnClickListener
            ContactUsBottomSheet.create(info.contacts, viewModel.profileData.value?.username).show(childFragmentManager, "CONTACT_US")
        }
        binding.levelButton.setOnClickListener {
            // An id of 0 names no user, so the level sheet is not opened for it.
            val data = viewModel.profileData.value?.takeIf { it.id != 0 } ?: return@setOnClickListener
            OtherUserLevelBottomSheet.newInstance(data.id.toString(), data.profileName ?: data.username)
                .show(childFragmentManager, OtherUserLevelBottomSheet.TAG)
        }
        binding.businessCategory.setOnClickListener {
            val category = viewModel.profileData.value?.businessCategory ?: return@setOnClickListener
            requireContext().openSimilarBusinessAccounts(category.id, category.name)
        }
        binding.followersCount.setOnClickListener { openFollowers(0) }
        binding.followingsCount.setOnClickListener { openFollowers(1) }

        // Every emission stops the refresh spinner, including a null one; only non-null data
        // rebinds the header.
        viewModel.profileData.observe(viewLifecycleOwner) { data ->
            binding.root.isRefreshing = false
            if (data != null) bindProfile(binding, data)
        }
        viewModel.profileCounts.observe(viewLifecycleOwner) { counts ->
            binding.postsCount.text = counts.posts.toString()
            binding.followersCount.text = counts.followers.toString()
            binding.followingsCount.text = counts.followings.toString()
        }
        // The error is reset to null after it is shown, because LiveData hands its last value to
        // each new observer and would otherwise show the error again when the view is recreated.
        viewModel.error.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.root.isRefreshing = false
                binding.root.showError(it)
                viewModel.error.value = null
            }
        }

        // repeatOnLifecycle cancels these collectors when the view drops below STARTED and
        // relaunches them on the next start.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectFollowState() }
                launch { seenStore.version.collect(RingCountCollector(this@ProfileFragment)) }
                // A null loading id is mapped to an empty string before it reaches the collector.
                launch { storyRingViewModel.loadingAuthorId.map { it.orEmpty() }.collect(RingRefreshCollector(this@ProfileFragment)) }
                launch { storyRingViewModel.open.collect(StoryLaunchCollector(this@ProfileFragment)) }
                launch { storyRingViewModel.error.collect(StoryLoadErrorCollector(this@ProfileFragment)) }
            }
        }

        // Runs on every view creation with the identifiers saved in onCreate; the result arrives
        // through the profileData observer above.
        viewModel.loadProfile(userId, username, uuid, shareProfileId)
    }

    private fun bindProfile(binding: FragmentProfileBinding, data: ProfileData) {
        // A profile opened by username, uuid or share link learns its id here.
        if (userId == null && data.id != 0) {
            userId = data.id
            setupTabs(binding, data.id)
        } else if (binding.profileViewPager.adapter == null) {
            userId?.let { setupTabs(binding, it) }
        }

        // Falls back from profile name to username to an empty string.
        binding.name.text = data.profileName ?: data.username ?: ""
        binding.name.setCompoundDrawablesWithIntrinsicBounds(
            null, null, with(ContextUtils) { requireContext().getUserBadge(data.membershipTypes) }, null
        )
        binding.username.text = data.username?.let { "@$it" }.orEmpty()
        binding.about.movementMethod = LinkMovementMethod.getInstance()
        binding.about.text = EditAboutFragment.ProfileAboutParser.parse(
            data.description.orEmpty(), ProfileAboutClickListener(this)
        )
        binding.about.visibility = if (data.description.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.followButton.visibility = if (data.isSelf) View.GONE else View.VISIBLE
        // A non-null isFollowing overrides the isSubscribed value the profile was loaded with.
        updateFollowUi(data.isFollowing ?: data.isSubscribed, data.isSubscribed)
        // Asking leave to message is offered until the user has allowed it (status 3).
        binding.messageButton.isVisible = !data.isSelf && data.messageRequestStatus != 3
        val business = data.membershipTypes.isBusiness()
        binding.learnMoreButton.isVisible = business
        binding.contactButton.isVisible = business
        // The category row is shown only for a business account whose category has a name.
        binding.businessCategory.isVisible = business && data.businessCategory?.name != null
        binding.businessCategory.text = data.businessCategory?.name
        // The business info behind the learn-more and contact buttons is requested again on every
        // bind of a business profile.
        if (business) businessViewModel.getUserBusinessAccountInfo(data.id)

        if (data.avatar.isNullOrEmpty()) {
            // A profile without an avatar URL gets an avatar generated from its id and display
            // name.
            binding.avatar.setImage(requireContext().getUserAvatar(data.id, data.profileName ?: data.username))
        } else {
            Glide.with(this)
                .load(data.avatar)
                .circleCrop()
                .listener(AvatarLoadListener(this, data, binding))
                .into(binding.avatar.imageView)
        }
        // hasStories may differ between loads, so the ring is redrawn on every bind.
        renderProfileStoryRing()
    }

    private fun setupTabs(binding: FragmentProfileBinding, id: Int) {
        // The viewer's membership is read once here. It is null if the user's own profile has not
        // loaded yet, and every page gets the same value.
        val viewer = myProfileViewModel.myProfileData.value?.membershipTypes
        val tabs = TABS
        binding.profileViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabs.size
            override fun createFragment(position: Int) =
                ProfilePagerFragment.newInstance(id, tabs[position].first.ordinal, viewer)
        }
        TabLayoutMediator(binding.tabs, binding.profileViewPager) { tab, position ->
            tab.icon = resizeDrawable(ContextCompat.getDrawable(requireContext(), tabs[position].second), 20f)
            tab.icon?.setTint(ContextCompat.getColor(requireContext(), R.color.signal_colorOnSurface))
        }.attach()
        binding.tabs.addOnTabSelectedListener(ProfileTabListener(binding, this))
        // TabLayout reports only changes of selection, and tab 0 is already selected before the
        // listener is added, so the listener is called for it directly.
        binding.tabs.getTabAt(0)?.let { ProfileTabListener(binding, this).onTabSelected(it) }
        (binding.profileViewPager.getChildAt(0) as? RecyclerView)?.addOnScrollListener(ScrollRefreshListener(binding))
    }

    /** The users lists of this profile, at tab [page] (followers, following). */
    private fun openFollowers(page: Int) {
        // Nothing happens until the user id is known.
        val id = userId ?: return
        findNavController().navigate(R.id.followersPagerFragment, FollowersPagerFragment.args(id, page))
    }

    /** Redraws the avatar's ring from the profile's stories and what has been seen here. */
    fun renderProfileStoryRing() {
        val binding = binding ?: return
        val data = viewModel.profileData.value
        // An id of 0 or a missing profile gives no author id, which turns every ring flag off.
        val authorId = data?.id?.takeIf { it != 0 }?.toString()
        val hasStories = data?.hasStories == true && authorId != null
        // Unseen needs hasStories, hasUnseenStories and seenStore saying this author was not seen
        // up to latestPublishedAtMs. A story seen locally therefore clears the ring even if the
        // server still reports it unseen. The `!!` rely on hasStories being true only when data
        // and authorId are non-null.
        val unseen = hasStories && data!!.hasUnseenStories &&
            !seenStore.isUserSeen(authorId!!, data.latestPublishedAtMs)
        // The ring shows loading only while the story view model is loading this very author.
        val loading = hasStories && storyRingViewModel.loadingAuthorId.value == authorId
        binding.avatar.setLinkStoryRing(hasStories, unseen, loading)
    }

    private fun openStory() {
        val binding = binding ?: return
        val data = viewModel.profileData.value ?: return
        // No story opens for a profile without stories or with id 0.
        if (!data.hasStories || data.id == 0) return
        storyRingViewModel.openStory(data.id.toString(), data.avatar, binding.avatar.avatarImageScreenRect)
    }

    /**
     * Shows Follow or Unfollow. isFollowing is the current state (a change made on another screen
     * included); isSubscribed is the state the profile was loaded with.
     */
    fun updateFollowUi(isFollowing: Boolean, isSubscribed: Boolean) {
        val button = binding?.followButton ?: return
        val following = isFollowing
        // Text, text color and background each switch on the same flag.
        button.text = getString(if (following) R.string.un_subscribe else R.string.follow)
        button.setTextColor(
            ContextCompat.getColor(requireContext(), if (following) R.color.signal_colorOnPrimaryContainer else R.color.white)
        )
        button.setBackgroundColor(
            ContextCompat.getColor(requireContext(), if (following) R.color.signal_colorSurfaceVariant else R.color.signal_colorPrimary)
        )
    }

    private fun toggleFollow() {
        val data = viewModel.profileData.value ?: return
        val id = data.id.takeIf { it != 0 } ?: return
        // The new state is the opposite of the current one. For example, isFollowing null and
        // isSubscribed true gives follow = false, which unsubscribes.
        val follow = !(data.isFollowing ?: data.isSubscribed)
        if (follow) myProfileViewModel.subscribe(id) else myProfileViewModel.unSubscribe(id)
        // The loaded ProfileData is changed in place before the request is confirmed, so the menu
        // and the next toggle read the new state without a reload.
        data.isFollowing = follow
        data.isSubscribed = follow
        stateStore.setFollow(id.toString(), follow)
        updateFollowUi(follow, follow)
    }

    /** The request sheet; a request still waiting is shown as sent, and sending marks it so. */
    private fun openMessageRequest() {
        val data = viewModel.profileData.value ?: return
        SendRequestBottomSheet.newInstance(data.messageRequestStatus == 1).apply {
            setListener(object : SendRequestBottomSheet.BottomSheetListener {
                // The listener keeps the profile that was loaded when the sheet opened.
                override fun onSent() = viewModel.sendMessageRequest(data)
            })
        }.show(childFragmentManager, "SEND_REQUEST")
    }

    /** Asks for the call permission first when it is missing, then calls. */
    fun checkAndRequestCallPermission(phone: String) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            requireContext().callPhone(phone)
        } else {
            pendingPhone = phone
            callPermission.launch(Manifest.permission.CALL_PHONE)
        }
    }

    /** The drawable redrawn at sizeDp square; null when there is none. */
    fun resizeDrawable(drawable: Drawable?, sizeDp: Float): Drawable? {
        drawable ?: return null
        // 20dp at density 2.625 gives 52.5, truncated to 52px; coerceAtLeast(1) keeps createBitmap
        // from receiving 0 for very small sizes.
        val size = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // newDrawable gives a separate instance, so setBounds does not resize the caller's
        // drawable. Without a constantState the caller's own drawable is mutated and resized.
        val copy = drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate()
        copy.setBounds(0, 0, size, size)
        copy.draw(canvas)
        return BitmapDrawable(resources, bitmap)
    }

    /**
     * Reloads with the same identifiers, then refreshes each child fragment that is a
     * RefreshableProfile. FragmentStateAdapter(this) keeps the tab pages in childFragmentManager,
     * so they are included.
     */
    override fun refreshData() {
        viewModel.loadProfile(userId, username, uuid, shareProfileId)
        childFragmentManager.fragments.filterIsInstance<RefreshableProfile>().forEach { it.refreshData() }
    }

    private fun openMenu() {
        val data = viewModel.profileData.value ?: return
        ProfileActionBottomSheet.create(
            isFollowed = data.isFollowing ?: data.isSubscribed,
            username = data.username,
            isSelf = data.isSelf,
            listener = this,
        ).show(childFragmentManager, "PROFILE_ACTIONS")
    }

    override fun shareProfile() {
        // Share, QR and forward need a username, because the profile URL and the share request are
        // built from it.
        val username = viewModel.profileData.value?.username ?: return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, generateProfileUrl(username))
        startActivity(Intent.createChooser(intent, null))
    }

    override fun unFollow() {
        val data = viewModel.profileData.value ?: return
        // Only unfollows; when the user is not following, nothing changes.
        if (data.isFollowing ?: data.isSubscribed) toggleFollow()
    }

    override fun showQr() {
        val username = viewModel.profileData.value?.username ?: return
        requireContext().showQr(generateProfileUrl(username))
    }

    /** Collections belong to the own profile, whose menu this is not. */
    override fun collections() = Unit

    override fun forwardProfile() {
        val data = viewModel.profileData.value ?: return
        val username = data.username ?: return
        // Launched in the view's lifecycle scope, so the coroutine is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The share request runs on the IO dispatcher, and any exception from it is shown
                // as an error on the root view.
                val share = withContext(Dispatchers.IO) {
                    viewModel.requestGenerateShare(
                        GenerateShareParams(ShareContentType.PROFILE.apiValue, ShareScope.LOCAL.apiValue, username = username)
                    )
                }
                // A null share or share id ends the action without a message.
                val shareId = share?.id ?: return@launch
                requireContext().forwardProfile(
                    parentFragmentManager, shareId, username, data.profileName.orEmpty(), data.avatar.orEmpty()
                )
            } catch (e: Exception) {
                binding?.root?.showError(e)
            }
        }
    }

    override fun blockUser() {
        val data = viewModel.profileData.value ?: return
        // Shown through parentFragmentManager, unlike the other sheets, which use
        // childFragmentManager.
        BottomSheetBlockAndReport.create(BottomSheetBlockAndReport.BLOCK, data.username, data.id, data.chatData.uuid)
            .show(parentFragmentManager, "BOTTOM")
    }

    override fun complaintUser() {
        val id = viewModel.profileData.value?.id ?: return
        ComplaintBottomSheet.create(Bundle(), type = COMPLAINT_TYPE_USER, userId = id).show(parentFragmentManager, "COMPLAINT")
    }

    override fun onOpenBuyPremium() {
        val data = viewModel.profileData.value ?: return
        // An empty chat uuid is passed as null.
        requireContext().openGiftPremiumActivity(data.chatData.uuid.takeIf { it.isNotEmpty() }, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference after the view is destroyed; the methods above return early
        // when it is null.
        binding = null
    }

    private companion object {
        // Complaint types: 1 post, 2 comment; the user endpoint takes any other value.
        const val COMPLAINT_TYPE_USER = 3

        /**
         * The list position is the tab position: each entry gives the page's PostViewType and its
         * icon.
         */
        val TABS = listOf(
            PostViewType.Grid to R.drawable.ic_profile_tab_posts,
            PostViewType.ReelsGrid to R.drawable.ic_profile_tab_videos,
            PostViewType.Repost to R.drawable.ic_profile_tab_reposts,
            PostViewType.GiftList to R.drawable.ic_profile_tab_gifts,
        )
    }
}
