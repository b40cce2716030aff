/*
 * Hosts seven FragmentActivities pages in a ViewPager2 that cannot be swiped, and keeps the tab
 * strip, badges, premium button and purchase flow in step with them. onCreate builds the pages,
 * opens the tab named by the "activityType" extra, then asks the shared ActivitiesStateHolder for
 * counts, whose LiveData drives the badges on tabs 1 to 6. Pages are looked up through
 * FragmentManager tags "f" plus position, so calls between pages reach only fragments that already
 * exist. A confirmed premium purchase is passed back to this activity's caller, and every created
 * page is reset and then reloaded after a delay.
 */
package org.elvefen.guests.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlin.jvm.JvmStatic
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.base.ui.components.ViewPagerAdapter
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.viewmodels.ActivitiesStateHolder
import org.elvefen.isPremium
import org.elvefen.notifications.NotificationUtil
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.MembershipType
import org.elvefen.utils.EventsLogger
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityGuestsBinding
import org.thoughtcrime.securesms.recipients.Recipient

/**
 * Of the GuestsCallback members, only onEmptyStateChanged changes anything here; isAtTop always
 * returns false and the others have empty bodies.
 */
class ActivitiesAndGuestsActivity :
  BaseActivity(),
  KoinComponent, GuestsCallback {
  private var myProfileViewModel: MyProfileViewModel = get()
  private val activitiesStateHolder: ActivitiesStateHolder = get()
  /**
   * Registered as a field initializer so that it exists before the activity starts, which the
   * Activity Result API requires.
   */
  private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == RESULT_OK &&
      result.data?.getBooleanExtra("premium", false) == true
    ) {
      // Passes the premium flag on to whoever started this activity, so the caller can react to
      // the purchase too.
      setResult(RESULT_OK, Intent().apply { putExtra("premium", true) })
      resetAndReloadAllData()
    }
  }
  lateinit var binding: ActivityGuestsBinding

  /**
   * Re-fetches the counts, then resets every created page except the caller. Only the visible page
   * reloads now; any other page is loaded through loadIfNeeded when it is selected.
   */
  fun refreshOtherFragments(caller: Fragment) {
    activitiesStateHolder.getActivityCounts()
    val selectedIndex = binding.viewpager.currentItem
    val tabCount = binding.tabLayout.tabCount

    for (i in 0 until tabCount) {
      // Find the fragment at this position if it's already created
      val fragment = supportFragmentManager.findFragmentByTag("f$i") as? Fragment
      if (fragment is FragmentActivities && fragment != caller) {
        fragment.resetData()
        if (i == selectedIndex) {
          fragment.reload()
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = ActivityGuestsBinding.inflate(layoutInflater)
    setContentView(binding.root)
    supportActionBar?.hide()

    // ✅ Get activity type from intent
    val activityType = intent.getStringExtra("activityType")

    val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager, lifecycle)
    binding.viewpager.adapter = viewPagerAdapter
    // Keeps one neighbouring page on each side alive, so farther pages may have no fragment for
    // the tag lookups.
    binding.viewpager.offscreenPageLimit = 1

    // Swiping is off, so pages change only through tab taps or code that sets currentItem.
    binding.viewpager.isUserInputEnabled = false

    // TabLayoutMediator indexes this list by position, so its order and length must match the
    // seven fragments below.
    val activityTitlesResId = ArrayList<Int>().apply {
      add(R.string.tab1_all)
      add(R.string.tab2_all)
      add(R.string.tab3_screenshots)
      add(R.string.tab5_shares)
      add(R.string.tab6_downloads)
      add(R.string.tab4_unsubscribes)
      add(R.string.tab7_favorites)
    }

    // Pages are supplied only while the adapter reports that it has not been created.
    if (!viewPagerAdapter.isCreated) {
      viewPagerAdapter.setData(
        mutableListOf(
          FragmentActivities.newInstance(FragmentActivities.ActivitiesType.All.ordinal),
          FragmentActivities.newInstance(FragmentActivities.ActivitiesType.Guests.ordinal),
          FragmentActivities.newInstance(FragmentActivities.ActivitiesType.Screenshots.ordinal),
          FragmentActivities.newInstance(FragmentActivities.ActivitiesType.Shares.ordinal),
          FragmentActivities.newInstance(FragmentActivities.ActivitiesType.Downloads.ordinal),
          FragmentActivities.newInstance(FragmentActivities.ActivitiesType.Unfollows.ordinal),
          FragmentActivities.newInstance(FragmentActivities.ActivitiesType.Favorites.ordinal)
        )
      )
    }
    TabLayoutMediator(
      binding.tabLayout,
      binding.viewpager
    ) { tab: TabLayout.Tab, position: Int ->
      tab.text = getString(activityTitlesResId[position])
    }.attach()

    // A null response or null counts leaves the badges unchanged. Tab 0 ("all") never gets a
    // badge.
    activitiesStateHolder.counts.observe(this) { counts ->
      counts?.counts?.let { counts ->
        updateTabBadge(1, counts.guests)
        updateTabBadge(2, counts.screenshots)
        updateTabBadge(3, counts.shares)
        updateTabBadge(4, counts.downloads)
        updateTabBadge(5, counts.unfollows)
        updateTabBadge(6, counts.favorites)
      }
    }
    // ✅ Register listener for tab changes
    binding.viewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      // Runs for both tab taps and programmatic currentItem changes, including the initial page
      // chosen below.
      override fun onPageSelected(position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("f$position") as? FragmentActivities
        fragment?.loadIfNeeded()
      }
    })
    binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabLayout.Tab) {
        // Opening a tab clears its badge. updateTabBadge also shows no badge on the selected tab.
        tab.removeBadge()
        sendTabAnalytics(tab.position)
      }

      override fun onTabUnselected(tab: TabLayout.Tab) {
      }

      override fun onTabReselected(tab: TabLayout.Tab) {
        tab.removeBadge()
      }
    })

    // Setup UI
    binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    binding.button.setOnClickListener {
      this.launchBuyPremium()
    }

    // Read once and not observed, so a later membership change does not update the buttons here.
    // resetAndReloadAllData only hides them.
    val myProfileData = myProfileViewModel.myProfileData.value
    setupWithMembershipTypes(myProfileData?.membershipTypes)

    NotificationUtil.cancelNotifications(this, listOf("ACTIVITIES"))
    // Maps the extra to a tab index; both "guests" and "chatProfileGuests" open tab 1, and unknown
    // or missing values open tab 0.
    activityType?.let { type ->
      when (type) {
        "screenshots" -> {
          binding.viewpager.currentItem = 2
        }

        "favorites" -> {
          binding.viewpager.currentItem = 6
        }

        "downloads" -> {
          binding.viewpager.currentItem = 4
        }

        "guests" -> {
          binding.viewpager.currentItem = 1
        }

        "unfollowers" -> {
          binding.viewpager.currentItem = 5
        }

        "chatProfileGuests" -> {
          binding.viewpager.currentItem = 1
        }

        "shares" -> {
          binding.viewpager.currentItem = 3
        }

        else -> {
          // Default to the first page ("all" tab)
          binding.viewpager.currentItem = 0
        }
      }
    } ?: run {
      // ✅ Default to the first page if no activityType is provided
      binding.viewpager.currentItem = 0
    }
    // Runs after the page is chosen, so the counts that arrive set badges with the right tab
    // already selected.
    activitiesStateHolder.clearActivitiesBadge()
    activitiesStateHolder.getActivityCounts()
  }

  private fun setupWithMembershipTypes(membershipTypes: List<MembershipType>?) {
    if (!membershipTypes.isPremium()) {
      binding.llButtons.visibility = View.VISIBLE
    } else {
      binding.llButtons.visibility = View.GONE
    }
  }

  fun launchBuyPremium() {
    val buyIntent = Intent(this@ActivitiesAndGuestsActivity, BuyPremiumActivity::class.java)
    // Attach the purchase source matching the currently selected tab
    buyIntent.putExtra("purchaseSource", currentTabPurchaseSource())
    activityResultLauncher.launch(
      buyIntent
    )
  }

  /**
   * Mirrors the tab order in onCreate; for example, page 5 gives "unfollowers", and page 0 or any
   * unknown index gives "all".
   */
  private fun currentTabPurchaseSource(): String = when (binding.viewpager.currentItem) {
    1 -> "guests"
    2 -> "screenshots"
    3 -> "shares"
    4 -> "downloads"
    5 -> "unfollowers"
    6 -> "favorites"
    else -> "all"
  }

  override fun isAtTop(): Boolean {
    return false
  }

  override fun openProfile(model: ActivitiesModel) {
  }

  override fun setOnScrollChangedListener(onScroll: () -> Unit) {
  }

  override fun refreshData() {
  }

  override fun onEmptyStateChanged(isEmpty: Boolean) {
    if (isEmpty) {
      // The button text depends on whether the page reported an empty state. When it is not empty,
      // the text also depends on whether the user's own number starts with the given prefix.
      binding.button.text = getString(R.string.buy_link_premium)
    } else {
      val e164 = Recipient.self().e164
      if (e164.isPresent && e164.get().isNotEmpty() && e164.get().startsWith("+993")) {
        binding.button.text = getString(R.string.open_all_for_tmt)
      } else {
        binding.button.text = getString(R.string.open_all)
      }
    }
  }

  override fun onPagination(totalItem: Int, lastVisibleItem: Int) {
  }

  override fun onItemClicked(model: ActivitiesModel, isBoughtInvoke: (Boolean) -> Unit) {
  }

  /**
   * Called after a purchase: hides the premium buttons, resets each created page at once, then
   * reloads them after 3000 ms.
   */
  fun resetAndReloadAllData() {
    binding.llButtons.visibility = View.GONE
    val tabCount = binding.tabLayout.tabCount
    for (i in 0 until tabCount) {
      val fragment = supportFragmentManager.findFragmentByTag("f$i") as? Fragment
      if (fragment is FragmentActivities) {
        fragment.resetData()
      }
    }

    binding.root.postDelayed({
      // Checked because the delayed task can run after the activity has closed.
      if (!isFinishing && !isDestroyed) {
        // The lookup is repeated because pages may have been created or destroyed during the
        // delay.
        val tabCount = binding.tabLayout.tabCount
        for (i in 0 until tabCount) {
          val fragment = supportFragmentManager.findFragmentByTag("f$i") as? Fragment
          if (fragment is FragmentActivities) {
            fragment.reload()
          }
        }
      }
    }, 3000) // 3 seconds delay
  }

  private fun updateSwipeEnabledState() {
    val tabPos = binding.viewpager.currentItem
    val gc = supportFragmentManager.findFragmentByTag("f$tabPos") as? GuestsCallback
    gc?.isAtTop() == true
  }

  private fun sendTabAnalytics(position: Int) {
    val response = activitiesStateHolder.counts.value?.counts
    // Index order matches the tabs, though tab 5 is logged as "unfollows" while its purchase
    // source is "unfollowers".
    val tabNames = arrayOf("all", "guests", "screenshots", "shares", "downloads", "unfollows", "favorites")
    
    // Missing counts count as 0. Example: position 0 with guests 2 and all else 0 gives a sum of
    // 2, so has_new_items is true; position 7 gives false.
    val hasNewItems = when (position) {
        0 -> (response?.guests ?: 0) + (response?.screenshots ?: 0) + (response?.shares ?: 0) + (response?.downloads ?: 0) + (response?.unfollows ?: 0) + (response?.favorites ?: 0) > 0
        1 -> (response?.guests ?: 0) > 0
        2 -> (response?.screenshots ?: 0) > 0
        3 -> (response?.shares ?: 0) > 0
        4 -> (response?.downloads ?: 0) > 0
        5 -> (response?.unfollows ?: 0) > 0
        6 -> (response?.favorites ?: 0) > 0
        else -> false
    }
    
    EventsLogger.sendEvent("Activities_Tab_Selected", mapOf(
        "tab_name" to tabNames.getOrElse(position) { "unknown" },
        "has_new_items" to hasNewItems
    ))
  }

  private fun updateTabBadge(tabIndex: Int, count: Int) {
    // Returns without doing anything if the index has no tab.
    val tab: TabLayout.Tab = binding.tabLayout.getTabAt(tabIndex) ?: return
    val isSelected = tab.isSelected

    // Show badge only if count > 0 AND tab is NOT selected
    if (count > 0 && !isSelected) {
      val badge = tab.orCreateBadge // Get existing badge or create a new one
      badge.backgroundColor = ContextCompat.getColor(this, R.color.guest_activities_tab_color_text_color)
      badge.badgeTextColor = 0xFFFFFFFF.toInt() // Text color
      // Counts above 99 are capped; for example, 150 sets both number and maxNumber to 99, and 42
      // sets number to 42.
      if (count > 99) {
        badge.number = 99
        badge.maxNumber = 99
      } else {
        badge.number = count
      }
    } else {
      tab.removeBadge() // Remove badge if count = 0 OR tab is selected
    }
  }

  companion object {
    const val SINGLE_PAYMENT = "SINGLE_PAYMENT"
    @JvmStatic
    fun newIntent(
      context: Context,
      activityType: String? = null
    ): Intent {
      return Intent(
        context,
        ActivitiesAndGuestsActivity::class.java
      ).apply {
        // A null activityType is stored as null, which onCreate reads back as missing and opens
        // tab 0.
        putExtra("activityType", activityType) // ✅ Pass as String key
      }
    }
  }
}
