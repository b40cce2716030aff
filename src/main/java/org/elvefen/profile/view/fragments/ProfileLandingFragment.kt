/*
 * Shows the signed-in user's own profile, with data from MyProfileViewModel. onViewCreated wires
 * the clicks, observes the profile, counts and errors, collects the story-ring flows while
 * STARTED, builds the tabs at once and then calls loadProfile. Tabs need no id, because pages and
 * lists created with a null user id mean the own profile. Ring state comes from
 * StoryRingStateProvider keyed by the own id and is redrawn when the provider or the loading
 * author changes. Menu actions come back through BottomSheetListener, and the ones meant for other
 * users do nothing here.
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
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import org.elvefen.base.ui.components.post.PostViewType
import org.elvefen.callPhone
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.ShareContentType
import org.elvefen.domain.model.ShareScope
import org.elvefen.forwardProfile
import org.elvefen.generateProfileUrl
import org.elvefen.getUserAvatar
import org.elvefen.openEditProfile
import org.elvefen.openGuestsScreen
import org.elvefen.openPostActivity
import org.elvefen.openStoriesViewer
import org.elvefen.profile.view.bottomsheets.ProfileActionBottomSheet
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.GenerateShareParams
import org.elvefen.request.models.MyProfileData
import org.elvefen.showError
import org.elvefen.showQr
import org.elvefen.stories_v2.state.StoryRingStateProvider
import org.elvefen.user_level.UserLevelBottomSheet
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentProfileLandingBinding
import org.thoughtcrime.securesms.profiles.manage.EditAboutFragment

/**
 * The user's own profile: header with the own story ring, counts (followers and following open
 * their lists), edit, guests and level buttons, the menu (share, QR, collections) and the posts,
 * videos, reposts and gifts tabs. Start destination
 * of profile_navigation for isSelf.
 */
class ProfileLandingFragment : Fragment(R.layout.fragment_profile_landing), RefreshableProfile,
    ProfileActionBottomSheet.BottomSheetListener {

    private val myProfileViewModel: MyProfileViewModel by inject()
    /**
     * Gives the ring state (has a story, unseen) for an author id and announces changes through
     * its changes flow.
     */
    private val ringProvider: StoryRingStateProvider by inject()
    /**
     * LazyThreadSafetyMode.NONE skips locking, so every access must happen on one thread; here the
     * accesses come from click handlers and lifecycleScope coroutines.
     */
    private val storyRingViewModel by lazy(
        LazyThreadSafetyMode.NONE,
        StoryRingViewModelProvider(this, null, FragmentProvider(this), null, null)
    )

    /**
     * Non-null only from onViewCreated until onDestroyView.
     */
    private var binding: FragmentProfileLandingBinding? = null
    /**
     * Holds the number while the permission dialog is open, and the result callback clears it.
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentProfileLandingBinding.bind(view)
        this.binding = binding

        binding.toolbar.setNavigationOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        binding.more.setOnClickListener { openMenu() }
        binding.editButton.setOnClickListener { requireContext().openEditProfile() }
        binding.guestsButton.setOnClickListener { requireContext().openGuestsScreen() }
        binding.levelButton.setOnClickListener { UserLevelBottomSheet().show(childFragmentManager, UserLevelBottomSheet.TAG) }
        binding.followersCount.setOnClickListener { openFollowers(0) }
        binding.followingsCount.setOnClickListener { openFollowers(1) }
        binding.avatar.setOnClickListener { openOwnStory() }
        // Set once per view, so links in the about text stay clickable after each bind.
        binding.about.movementMethod = LinkMovementMethod.getInstance()

        // Null emissions are skipped, so the header keeps its last content.
        myProfileViewModel.myProfileData.observe(viewLifecycleOwner) { data ->
            if (data != null) bindProfile(binding, data)
        }
        myProfileViewModel.myProfileCounts.observe(viewLifecycleOwner) { counts ->
            binding.postsCount.text = counts.posts.toString()
            binding.followersCount.text = counts.followers.toString()
            binding.followingsCount.text = counts.followings.toString()
            // Only the own profile shows a guests count.
            binding.guestsCount.text = counts.guestsCount.toString()
        }
        myProfileViewModel.error.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.root.showError(it)
                // Reset after it is shown, because LiveData hands its last value to each new
                // observer.
                myProfileViewModel.error.value = null
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Both provider changes and loading changes redraw the ring from current values;
                // the emitted values are not used.
                launch { ringProvider.changes.collect { renderLandingStoryRing() } }
                launch { storyRingViewModel.loadingAuthorId.collect { renderLandingStoryRing() } }
                // An open event goes straight to the stories viewer.
                launch { storyRingViewModel.open.collect { requireContext().openStoriesViewer(it) } }
                launch {
                    storyRingViewModel.error.collect {
                        // Each load error shows a short toast.
                        Toast.makeText(requireContext(), R.string.StoriesStrip_couldnt_load_story, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Built before any data arrives, since the pages take a null user id and need none.
        setupTabs(binding)
        // The result arrives through the observers above.
        myProfileViewModel.loadProfile(false)
    }

    private fun bindProfile(binding: FragmentProfileLandingBinding, data: MyProfileData) {
        binding.name.text = data.profileName ?: data.username ?: ""
        binding.name.setCompoundDrawablesWithIntrinsicBounds(
            null, null, with(ContextUtils) { requireContext().getUserBadge(data.membershipTypes) }, null
        )
        binding.username.text = data.username?.let { "@$it" }.orEmpty()
        // A fresh click listener for the about text is made on each bind.
        binding.about.text = EditAboutFragment.ProfileAboutParser.parse(data.description.orEmpty(), AboutClickListener(this))
        binding.about.visibility = if (data.description.isNullOrBlank()) View.GONE else View.VISIBLE
        // A profile without an avatar URL gets an avatar generated from its id and display name.
        if (data.avatar.isNullOrEmpty()) {
            binding.avatar.setImage(requireContext().getUserAvatar(data.id, data.profileName ?: data.username))
        } else {
            Glide.with(this).load(data.avatar).circleCrop().into(binding.avatar.imageView)
        }
        // Redrawn on every bind, because the own id may only now be known.
        renderLandingStoryRing()
    }

    private fun setupTabs(binding: FragmentProfileLandingBinding) {
        binding.profileViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = TABS.size
            override fun createFragment(position: Int) =
                ProfilePagerFragment.newInstance(null, TABS[position].first.ordinal, myProfileViewModel.myProfileData.value?.membershipTypes)
        }
        TabLayoutMediator(binding.tabs, binding.profileViewPager) { tab, position ->
            tab.icon = resizeDrawable(ContextCompat.getDrawable(requireContext(), TABS[position].second), 20f)
            tab.icon?.setTint(ContextCompat.getColor(requireContext(), R.color.signal_colorOnSurface))
        }.attach()
        // One listener instance both receives later selections and styles tab 0, which is already
        // selected and would report no change.
        val listener = TabSelectionListener(binding, this)
        binding.tabs.addOnTabSelectedListener(listener)
        binding.tabs.getTabAt(0)?.let { listener.onTabSelected(it) }
    }

    /** My users lists, at tab [page] (followers, following). */
    private fun openFollowers(page: Int) =
        findNavController().navigate(R.id.followersPagerFragment, FollowersPagerFragment.args(null, page))

    /** Redraws the own avatar's story ring. */
    fun renderLandingStoryRing() {
        val binding = binding ?: return
        // Without a loaded profile or with id 0 the ring is cleared.
        val selfId = myProfileViewModel.myProfileData.value?.id?.takeIf { it != 0 }?.toString()
        if (selfId == null) {
            binding.avatar.setLinkStoryRing(false, false, false)
            return
        }
        val ring = ringProvider.forAuthor(selfId)
        // The ring shows loading only while the view model is loading the user's own stories.
        val loading = ring.hasStory && storyRingViewModel.loadingAuthorId.value == selfId
        binding.avatar.setLinkStoryRing(ring.hasStory, ring.unseen, loading)
    }

    private fun openOwnStory() {
        val binding = binding ?: return
        val data = myProfileViewModel.myProfileData.value ?: return
        val selfId = data.id.takeIf { it != 0 }?.toString() ?: return
        // The tap does nothing when the provider reports no story.
        if (!ringProvider.forAuthor(selfId).hasStory) return
        storyRingViewModel.openSelfStory(selfId, data.avatar, binding.avatar.avatarImageScreenRect)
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
        // 20dp at density 3.0 gives a 60px square; coerceAtLeast(1) keeps createBitmap from
        // receiving 0.
        val size = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // newDrawable gives a separate instance; without a constantState the caller's own drawable
        // is mutated and resized.
        val copy = drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate()
        copy.setBounds(0, 0, size, size)
        copy.draw(Canvas(bitmap))
        return BitmapDrawable(resources, bitmap)
    }

    override fun refreshData() {
        // Unlike the other user's profile, this goes through refresh, then passes the refresh on
        // to each RefreshableProfile child, which includes the tab pages.
        myProfileViewModel.refresh()
        childFragmentManager.fragments.filterIsInstance<RefreshableProfile>().forEach { it.refreshData() }
    }

    private fun openMenu() {
        val data = myProfileViewModel.myProfileData.value ?: return
        // The menu for the own profile; no follow state is passed.
        ProfileActionBottomSheet.create(username = data.username, isSelf = true, listener = this)
            .show(childFragmentManager, "PROFILE_ACTIONS")
    }

    override fun shareProfile() {
        // Share, QR and forward need a username, because the profile URL and the share request are
        // built from it.
        val username = myProfileViewModel.myProfileData.value?.username ?: return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, generateProfileUrl(username))
        startActivity(Intent.createChooser(intent, null))
    }

    override fun showQr() {
        val username = myProfileViewModel.myProfileData.value?.username ?: return
        requireContext().showQr(generateProfileUrl(username))
    }

    override fun collections() {
        // Opens the saved collections in the post screen.
        requireContext().openPostActivity(ContentSource.Collections)
    }

    override fun forwardProfile() {
        val data = myProfileViewModel.myProfileData.value ?: return
        val username = data.username ?: return
        // Cancelled with the view's lifecycle scope.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val share = withContext(Dispatchers.IO) {
                    // Asks the view model's repository directly for a share id, on the IO
                    // dispatcher.
                    myProfileViewModel.repository.generateShareId(
                        GenerateShareParams(ShareContentType.PROFILE.apiValue, ShareScope.LOCAL.apiValue, username = username)
                    )
                }
                // A null share or share id ends the action without a message; exceptions are shown
                // on the root view.
                val shareId = share?.id ?: return@launch
                requireContext().forwardProfile(
                    parentFragmentManager, shareId, username, data.profileName.orEmpty(), data.avatar.orEmpty()
                )
            } catch (e: Exception) {
                binding?.root?.showError(e)
            }
        }
    }

    /** Not offered on the own profile (ProfileActionBottomSheet hides these rows). */
    override fun unFollow() = Unit
    override fun blockUser() = Unit
    override fun complaintUser() = Unit
    override fun onOpenBuyPremium() = Unit

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference; methods called after this return early.
        binding = null
    }

    private companion object {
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
