/*
 * Shows a subscriptions post feed in a home tab and connects it to controls owned by the
 * grandparent fragment, which it reaches through the Callback interface. When the view is created,
 * it reuses or adds a PostFragment and binds that feed's recycler to the scroll helper. It also
 * links pull-to-refresh to a refresh view model and merges two unread-notification sources into
 * one badge count. The grandparent must implement Callback, because requireCallback casts without
 * a check. onDestroyView unhooks the refresh listener and the go-to-top action and removes the
 * badge.
 */
package org.elvefen.home

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.content_base.view_model.ContentRefreshViewModel
import org.elvefen.domain.model.ContentSource
import org.elvefen.home.viewmodel.HomeViewModel
import org.elvefen.notifications.viewmodels.NotificationsViewModel
import org.elvefen.notifications.views.activities.NotificationsActivity
import org.elvefen.posts_v2.PostFragment
import org.elvefen.stories_v2.tray.StoryPullRefresh
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.main.Material3OnScrollHelperBinder
import org.thoughtcrime.securesms.stories.tabs.ConversationListTabsViewModel

class HomeFragment : Fragment(R.layout.fragment_home) {

    private val homeViewModel: HomeViewModel by activityViewModel()
    /**
     * Resolved from the Koin scope in a property initializer, so it is fetched when the fragment
     * object is constructed rather than lazily.
     */
    private val notificationsViewModel: NotificationsViewModel = getKoinScope().get()
    private val refreshViewModel: ContentRefreshViewModel by viewModel()
    private val tabsViewModel: ConversationListTabsViewModel by viewModels(ownerProducer = { requireActivity() })
    private var badgeView: TextView? = null
    /**
     * pullActive marks a refresh started by a pull; sawRefreshing records that isRefreshing has
     * since been true.
     */
    private var pullActive = false
    private var sawRefreshing = false

    /**
     * Implemented by the grandparent fragment, which owns the pull-refresh view, the notification
     * icon and container, the stories tray and the home badge.
     */
    interface Callback : Material3OnScrollHelperBinder {
        val pullRefresh: StoryPullRefresh?
        val notificationsContainer: ViewGroup?
        val notificationsAction: ImageView?
        fun refreshStoriesTray()
        fun updateHomeBadge(count: Int)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFeed()
        setupPullRefresh()
        setupNotifications()
        setupGoToTop()
        setupBackNav()
    }

    /**
     * While this view exists, back selects the chats tab instead of the default back handling; the
     * callback is tied to the view lifecycle, so it is removed with the view.
     */
    private fun setupBackNav() {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { tabsViewModel.onChatsSelected() }
            }
        )
    }

    private fun setupFeed() {
        // A PostFragment already in home_content, for example one restored by the child fragment
        // manager, is reused so no second one is added; commitNow attaches a new one before it is
        // observed below.
        val post = (childFragmentManager.findFragmentById(R.id.home_content) as? PostFragment)
            ?: PostFragment.newInstance(ContentSource.Subscriptions).also {
                childFragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.home_content, it)
                    .commitNow()
            }

        // The binding runs each time the post's view is recreated, and it is posted to that view
        // so the recycler is looked up after the current message is handled.
        post.viewLifecycleOwnerLiveData.observe(viewLifecycleOwner) { vlo ->
            if (vlo == null) return@observe
            post.view?.post {
                val rv = post.feedRecyclerView() ?: return@post
                requireCallback().bindScrollHelper(rv)
            }
        }
    }

    private fun setupPullRefresh() {
        // Without a pull-refresh view, no refresh is wired.
        val pullRefresh = requireCallback().pullRefresh ?: return

        pullRefresh.onRefresh = {
            pullActive = true
            refreshViewModel.requestRefresh()
            requireCallback().refreshStoriesTray()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            refreshViewModel.isRefreshing.collect { refreshing ->
                // Finish the pull only after a refresh started by it has been seen to end
                if (refreshing) sawRefreshing = true
                // Trace after a pull: emissions false, true, false. The first false is ignored
                // because sawRefreshing is still false, true sets it, and the last false finishes
                // the pull and resets both flags.
                if (pullActive && sawRefreshing && !refreshing) {
                    pullRefresh.finishRefreshing()
                    pullActive = false
                    sawRefreshing = false
                }
            }
        }
    }

    private fun setupNotifications() {
        requireCallback().notificationsAction?.setOnClickListener {
            clearNotificationsAndOpen()
        }

        // Both observers rerender the combined total whenever either source changes.
        homeViewModel.notificationsCount.observe(viewLifecycleOwner) {
            renderBadge()
        }
        notificationsViewModel.systemNotificationsUnreadCount.observe(viewLifecycleOwner) {
            renderBadge()
        }

        // These start the loads; their results arrive through the observers above.
        homeViewModel.loadNotificationsCount()
        notificationsViewModel.getSystemNotificationsUnreadCount()
    }



    /**
     * Only the source named by the push is reloaded: the backend count for ElveFen notifications,
     * the system unread count otherwise.
     */
    fun refreshNotificationsFromPush(isElveFenNotification: Boolean) {
        if (isElveFenNotification) {
            homeViewModel.loadNotificationsCount()
        } else {
            notificationsViewModel.getSystemNotificationsUnreadCount()
        }
    }

    /**
     * Backend counts are strings; a missing or non-numeric one counts as 0. Example: reaction "3",
     * comment "x", follow null, system 2 gives 3 + 0 + 0 + 2 = 5.
     */
    private fun totalUnread(): Int {
        val lm = homeViewModel.notificationsCount.value?.notifications
        val backend = (lm?.reaction?.toIntOrNull() ?: 0) +
                (lm?.comment?.toIntOrNull() ?: 0) +
                (lm?.follow?.toIntOrNull() ?: 0)
        val system = notificationsViewModel.systemNotificationsUnreadCount.value?.unread ?: 0
        return backend + system
    }

    private fun renderBadge() {
        val total = totalUnread()
        requireCallback().updateHomeBadge(total)
        renderAppbarBadge(total)
    }

    private fun clearNotificationsAndOpen() {
        // The local counts are cleared before the server-side delete and the activity launch.
        homeViewModel.notificationsCount.value = null
        notificationsViewModel.systemNotificationsUnreadCount.postValue(null)
        renderBadge()
        homeViewModel.deleteNotificationsCount()
        startActivity(Intent(requireActivity(), NotificationsActivity::class.java))
    }

    private fun renderAppbarBadge(total: Int) {
        val container = requireCallback().notificationsContainer ?: return
        // A zero or negative total hides the badge but keeps the view for reuse.
        if (total <= 0) { badgeView?.visibility = View.GONE; return }
        val ctx = context ?: return

        // The badge is built once per view, as an 18dp oval with a 4dp inset from the top-end
        // corner.
        if (badgeView == null) {
            val sizePx = (18 * ctx.resources.displayMetrics.density).toInt()
            val padPx = (2 * ctx.resources.displayMetrics.density).toInt()
            badgeView = TextView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
                    gravity = Gravity.TOP or Gravity.END
                    marginEnd = (4 * ctx.resources.displayMetrics.density).toInt()
                    topMargin = (4 * ctx.resources.displayMetrics.density).toInt()
                }
                setTextColor(ContextCompat.getColor(ctx, R.color.white))
                textSize = 9f
                gravity = Gravity.CENTER
                elevation = 5f
                setPadding(padPx, padPx, padPx, padPx)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#E50101"))
                }
            }
            container.addView(badgeView)
        }
        // Counts above 9 are capped: 12 shows "9+", 7 shows "7".
        badgeView?.text = if (total > 9) "9+" else total.toString()
        badgeView?.visibility = View.VISIBLE
    }

    private fun setupGoToTop() {
        // The go-to-top action is set only when the grandparent is the list host fragment.
        val hostFragment = requireParentFragment().parentFragment as? org.thoughtcrime.securesms.main.MainActivityListHostFragment
        hostFragment?.setGoToTop {
            feedRecycler()?.smoothScrollToPosition(0)
        }
    }

    private fun feedRecycler(): RecyclerView? {
        val post = childFragmentManager.findFragmentById(R.id.home_content) as? PostFragment
        return post?.feedRecyclerView()
    }

    /**
     * Throws if the grandparent is missing or does not implement Callback.
     */
    private fun requireCallback(): Callback = requireParentFragment().parentFragment as Callback

    /**
     * Safe casts keep teardown from throwing. The badge is removed because its container belongs
     * to the grandparent and outlives this view, and it is nulled so the next view builds a new
     * one.
     */
    override fun onDestroyView() {
        (requireParentFragment().parentFragment as? Callback)?.pullRefresh?.onRefresh = null
        (requireParentFragment().parentFragment as? org.thoughtcrime.securesms.main.MainActivityListHostFragment)?.setGoToTop(null)
        (badgeView?.parent as? ViewGroup)?.let { parent ->
            badgeView?.let { parent.removeView(it) }
        }
        badgeView = null
        super.onDestroyView()
    }
}
