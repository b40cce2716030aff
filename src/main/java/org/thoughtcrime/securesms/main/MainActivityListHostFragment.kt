/*
 * Hosts the main screen's bottom-tab navigation, its story tray and the home tab's top actions.
 * The selected tab lives in the activity-scoped ConversationListTabsViewModel. A nav tap goes to
 * the view model, and the observed state then calls showTab. On first use showTab adds each tab's
 * NavHostFragment; after that it only shows or hides it, so hidden tabs keep their back stacks.
 * The tray and pull-to-refresh are built and wired to each other in onViewCreated, follow the list
 * the home screen passes through bindScrollHelper, and are released with every other view
 * reference in onDestroyView.
 */
package org.thoughtcrime.securesms.main

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.elvefen.domain.stories.usecase.GetMyStoryUseCase
import org.elvefen.domain.stories.usecase.GetStoryTrayUseCase
import org.elvefen.domain.stories.usecase.GetUserReelUseCase
import org.elvefen.domain.stories.usecase.MuteStoryAuthorUseCase
import org.elvefen.grid_posts.GridPostsFragment
import org.elvefen.home.HomeFragment
import org.elvefen.mini_app.MiniAppBottomSheet
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.request.models.MembershipType
import org.elvefen.sticker_store.StickerBottomSheet
import org.elvefen.stories_v2.StoriesViewerActivity
import org.elvefen.stories_v2.StoryUploadActivity
import org.elvefen.stories_v2.analytics.StoriesAnalytics
import org.elvefen.stories_v2.report.StoryViewPreferences
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.stories_v2.tray.StoriesStripHost
import org.elvefen.stories_v2.tray.StoryPullRefresh
import org.elvefen.stories_v2.upload.StoryUploadStore
import org.elvefen.stories_v2.viewer.AnonymousViewSheet
import org.koin.android.ext.android.inject
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.conversationlist.ConversationListFragment
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.mediasend.Media
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.stories.tabs.ConversationListTab
import org.thoughtcrime.securesms.stories.tabs.ConversationListTabsViewModel

/**
 * The main screen's content (stands in for the missing host class): the tabs (chats, home,
 * explore, reels, and the mini app while one is open), the story tray with its pull-to-refresh
 * above the chats and home lists, and the home tab's settings and notifications actions. Each tab is a
 * [NavHostFragment] child of this fragment, so the tab screens reach this host as their parent's
 * parent.
 */
class MainActivityListHostFragment : Fragment(R.layout.main_activity_list_host_fragment),
  HomeFragment.Callback,
  GridPostsFragment.StickerClickCallback,
  ConversationListFragment.Callback {

  /**
   * Shared with the activity, so the tab choice outlives this fragment's view and one state drives
   * both the nav and the shown tab.
   */
  private val tabsViewModel: ConversationListTabsViewModel by activityViewModels()
  private val profileRepository: ProfileRepository by inject()
  private val seenStore: StorySeenStore by inject()
  private val uploadStore: StoryUploadStore by inject()
  private val viewPreferences: StoryViewPreferences by inject()
  private val getStoryTray: GetStoryTrayUseCase by inject()
  private val getUserReel: GetUserReelUseCase by inject()
  private val getMyStory: GetMyStoryUseCase by inject()
  private val muteStoryAuthor: MuteStoryAuthorUseCase by inject()

  /**
   * Set by the visible tab's screen through setGoToTop and run when the user taps the already
   * selected nav item.
   */
  private var goToTop: (() -> Unit)? = null
  private var storiesStrip: StoriesStripHost? = null
  private var bottomNav: BottomNavigationView? = null
  /**
   * The tab showTab last displayed. It lets showTab ignore repeats, and it is cleared with the
   * view so the re-delivered state shows the tab again in a new view.
   */
  private var selectedTab: ConversationListTab? = null

  /**
   * Exposed to the tab screens through the callback interface; these are null while no view
   * exists, so callers must handle null.
   */
  override var pullRefresh: StoryPullRefresh? = null
    private set
  override var notificationsContainer: ViewGroup? = null
    private set
  override var notificationsAction: ImageView? = null
    private set

  /**
   * Registered while the fragment is built, as activity result launchers must be. A cancelled pick
   * gives a null uri, and a uri whose MIME type the resolver can't tell is dropped too; otherwise
   * the single item opens the story upload screen.
   */
  private val pickStoryMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
    if (uri == null) return@registerForActivityResult
    val mimeType = requireContext().contentResolver.getType(uri) ?: return@registerForActivityResult
    startActivity(StoryUploadActivity.newIntent(requireContext(), StoryUploadActivity.Args(previews = listOf(Media(uri, mimeType)))))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val root = view.findViewById<ConstraintLayout>(R.id.main_list_root)
    notificationsContainer = view.findViewById(R.id.main_notifications_container)
    notificationsAction = view.findViewById(R.id.main_notifications_action)
    view.findViewById<View>(R.id.main_settings_action).setOnClickListener {
      startActivity(AppSettingsActivity.home(requireContext()))
    }

    // Read once per view. Null membership types count as not premium, and the same value goes to
    // the tray and to enableStealth.
    val isPremium = profileRepository.getMembershipTypes()?.contains(MembershipType.PREMIUM) == true
    val strip = StoriesStripHost(
      root = root,
      scope = viewLifecycleOwner.lifecycleScope,
      requestManager = Glide.with(this),
      seenStore = seenStore,
      loadTray = { refresh -> getStoryTray(refresh) },
      loadReel = { authorId -> getUserReel(authorId) },
      uploadStore = uploadStore,
      onOpenStory = { source -> startActivity(StoriesViewerActivity.newIntent(requireContext(), source)) },
      onAddStory = { pickStoryMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
      myStory = { refresh -> getMyStory(refresh) },
      hideAuthor = { authorId -> muteStoryAuthor(authorId) },
      onOpenProfile = { authorId -> startActivity(ProfileActivity.newIntent(requireContext(), null, null, authorId)) },
      onSendMessage = { chatUuid -> openConversation(chatUuid) },
      onEnableStealth = { enableStealth(isPremium) },
      isPremium = isPremium,
      analytics = StoriesAnalytics(profileRepository),
    )
    // Attached before pull-to-refresh is built; the pull-to-refresh's translateStrip then moves
    // this strip by the pull offset as the user drags.
    strip.attach()
    storiesStrip = strip
    pullRefresh = StoryPullRefresh(root).also {
      it.attach()
      it.translateStrip = strip::setPullOffset
    }

    val nav = view.findViewById<BottomNavigationView>(R.id.main_bottom_nav)
    bottomNav = nav
    // Selection goes through onTabItemSelected; reselecting the current item only scrolls its
    // screen to the top through goToTop.
    nav.setOnItemSelectedListener { item -> onTabItemSelected(item) }
    nav.setOnItemReselectedListener { goToTop?.invoke() }

    // LiveData hands the latest state to each new view's observer, so a recreated view shows the
    // saved tab and the mini app item at once.
    tabsViewModel.state.observe(viewLifecycleOwner) { state ->
      nav.menu.findItem(R.id.main_tab_mini_app).isVisible = state.isMiniAppVisible
      showTab(state.tab)
    }
  }

  /**
   * Detaches the tray and pull-to-refresh from the layout and drops every view reference; clearing
   * selectedTab makes the next view's first state rebuild the tab.
   */
  override fun onDestroyView() {
    storiesStrip?.detach()
    storiesStrip = null
    pullRefresh?.detach()
    pullRefresh = null
    notificationsContainer = null
    notificationsAction = null
    bottomNav = null
    selectedTab = null
    super.onDestroyView()
  }

  /** The screen of the current tab scrolls its list to the top when its tab is tapped again. */
  fun setGoToTop(action: (() -> Unit)?) {
    goToTop = action
  }

  private fun onTabItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.main_tab_mini_app) {
      showMiniApp()
      // The mini app opens as a sheet above the current tab, which stays selected.
      return false
    }
    // A tab change only goes to the view model. Returning true lets the nav mark the item, and the
    // state observer then calls showTab.
    tabsViewModel.onTabSelected(tabOf(item.itemId))
    return true
  }

  private fun showTab(tab: ConversationListTab) {
    if (tab == selectedTab) return
    // Set before the nav is changed, because setting selectedItemId can call back through
    // onTabItemSelected and the observer; the repeated showTab then stops at the check above.
    selectedTab = tab
    val nav = bottomNav ?: return
    // Changes the item only when it differs, e.g. when the state came from the view model rather
    // than from a tap.
    if (nav.selectedItemId != itemOf(tab)) nav.selectedItemId = itemOf(tab)

    val transaction = childFragmentManager.beginTransaction()
    // Each tab's fragment is found by using the tab name as its tag. The chosen one is added on
    // first show or shown again, and every other one present is hidden, so switching back keeps
    // its stack and scroll position.
    ConversationListTab.entries.forEach { other ->
      val fragment = childFragmentManager.findFragmentByTag(other.name)
      if (other == tab) {
        if (fragment == null) {
          transaction.add(R.id.main_tab_content, NavHostFragment.create(graphOf(other)), other.name)
        } else {
          transaction.show(fragment)
        }
      } else if (fragment != null) {
        transaction.hide(fragment)
      }
    }
    // Commits synchronously, so the tab's fragment is in place when showTab returns.
    transaction.commitNow()

    // The settings and notifications actions stand in the home tab's empty top band; on the other tabs
    // that band holds the tab's own bar (its search, the explore tab's QR button), which they would cover.
    listOf(R.id.main_settings_action, R.id.main_notifications_container).forEach {
      requireView().findViewById<View>(it).visibility = if (tab == ConversationListTab.HOME) View.VISIBLE else View.GONE
    }

    // The story tray and its pull-to-refresh belong to the chats and home lists.
    val withTray = tab == ConversationListTab.CHATS || tab == ConversationListTab.HOME
    storiesStrip?.setVisible(withTray)
    // For example, CHATS shows the tray without pull-to-refresh, HOME shows both, and EXPLORE and
    // REELS show neither.
    pullRefresh?.setEnabled(tab == ConversationListTab.HOME)
  }

  private fun showMiniApp() {
    // The view model is told first; the sheet is then added to the child fragment manager without
    // a tag.
    tabsViewModel.onMiniAppOpened()
    MiniAppBottomSheet.create(MiniAppBottomSheet.MARKET_APP_ID).show(childFragmentManager, null)
  }

  /**
   * The return value tells the tray whether stealth viewing is on. It is false for a non-premium
   * user, who sees the anonymous-view sheet instead, and true once the view preference is saved.
   */
  private fun enableStealth(isPremium: Boolean): Boolean {
    if (!isPremium) {
      AnonymousViewSheet.newInstance("tray").show(childFragmentManager, AnonymousViewSheet.TAG)
      return false
    }
    viewPreferences.isHideMyView = true
    return true
  }

  private fun openConversation(chatUuid: String) {
    val recipient = Recipient.external(requireContext(), chatUuid)
    // Uses the id of an existing thread with the recipient, if there is one, when the conversation
    // screen opens.
    val threadId = SignalDatabase.threads().getThreadIdIfExistsFor(recipient.id)
    startActivity(ConversationIntents.createBuilder(requireContext(), recipient.id, threadId).build())
  }

  // HomeFragment.Callback

  override fun bindScrollHelper(recyclerView: RecyclerView) {
    // The tray and pull-to-refresh both follow the scrolling of the same list.
    storiesStrip?.bindScrollSource(recyclerView)
    pullRefresh?.bindScrollSource(recyclerView)
  }

  override fun refreshStoriesTray() {
    storiesStrip?.refresh(isRefresh = true)
  }

  override fun updateHomeBadge(count: Int) {
    // getOrCreateBadge makes the badge on the first call. A count of 0 hides the badge rather than
    // removing it, and a count of 5 shows it with 5.
    val badge = bottomNav?.getOrCreateBadge(R.id.main_tab_home) ?: return
    badge.isVisible = count > 0
    badge.number = count
  }

  // GridPostsFragment.StickerClickCallback

  override fun onStickerBtnPressed() {
    StickerBottomSheet.create().show(childFragmentManager, null)
  }

  override fun onMarketBtnPressed() {
    showMiniApp()
  }

  // ConversationListFragment.Callback: the search covers the tabs and the story tray.

  override fun onSearchOpened() {
    bottomNav?.visibility = View.GONE
    storiesStrip?.setVisible(false)
  }

  override fun onSearchClosed() {
    bottomNav?.visibility = View.VISIBLE
    // Restores the tray by the same rule as showTab; if no tab has been shown yet, the tray stays
    // hidden.
    val tab = selectedTab ?: return
    storiesStrip?.setVisible(tab == ConversationListTab.CHATS || tab == ConversationListTab.HOME)
  }

  /**
   * Any id not listed, the chats item included, maps to CHATS; the mini app item never gets here
   * because onTabItemSelected handles it first.
   */
  private fun tabOf(itemId: Int): ConversationListTab = when (itemId) {
    R.id.main_tab_home -> ConversationListTab.HOME
    R.id.main_tab_explore -> ConversationListTab.EXPLORE
    R.id.main_tab_reels -> ConversationListTab.REELS
    else -> ConversationListTab.CHATS
  }

  private fun itemOf(tab: ConversationListTab): Int = when (tab) {
    ConversationListTab.CHATS -> R.id.main_tab_chats
    ConversationListTab.HOME -> R.id.main_tab_home
    ConversationListTab.EXPLORE -> R.id.main_tab_explore
    ConversationListTab.REELS -> R.id.main_tab_reels
  }

  /**
   * The navigation graph that showTab creates each tab's NavHostFragment with.
   */
  private fun graphOf(tab: ConversationListTab): Int = when (tab) {
    ConversationListTab.CHATS -> R.navigation.conversation_list_navigation
    ConversationListTab.HOME -> R.navigation.home_navigation
    ConversationListTab.EXPLORE -> R.navigation.grid_posts_navigation
    ConversationListTab.REELS -> R.navigation.reels_navigation
  }
}
