/*
 * Shows a Compose screen inside a Material bottom sheet where the user decides whether story
 * viewers are hidden. The host sets initialHidden and the callbacks before showing the sheet. The
 * toggle is edited in saveable Compose state and reported through onHiddenChange only when Done is
 * tapped with a value that differs from initialHidden. Membership types from the profile
 * repository decide whether the toggle is editable; a locked toggle opens the premium screen
 * instead. Impression keys and initialHidden go into the instance state bundle, so a recreated
 * sheet keeps both.
 */
package org.elvefen.stories_v2.viewer

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.koin.android.ext.android.inject
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.openPremiumActivity
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.stories_v2.analytics.StoriesAnalytics
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.analytics.StoryImpressions
import org.elvefen.stories_v2.upload.view.StoryComposeTheme
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

class AnonymousViewSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    /**
     * Baseline for the sheet: it seeds the toggle, is compared against at Done, and is restored in
     * onCreate when state exists.
     */
    var initialHidden: Boolean = false
    /**
     * Invoked only from Done, and only when the final toggle differs from initialHidden.
     */
    var onHiddenChange: ((Boolean) -> Unit)? = null
    /**
     * Runs on every dismissal, whether by Done or by swiping the sheet away.
     */
    var onDismissed: (() -> Unit)? = null

    private val profileRepository: ProfileRepository by inject()
    private val analytics: StoriesAnalytics by lazy { StoriesAnalytics(profileRepository) }
    /**
     * Replaced in onCreate with the keys restored from saved state.
     */
    private var impressions = StoryImpressions()
    /**
     * Set when the premium screen is opened and cleared in onResume, so repeated locked taps
     * before the sheet returns open only one premium screen.
     */
    private var premiumNavigationPending = false

    override val peekHeightPercentage: Float = 1f
    override val cornerRadiusDp: Int = 28
    override val themeResId: Int = R.style.Widget_Signal_FixedRoundedCorners_StoryDark

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved bundle the list is empty, so recording starts fresh.
        impressions = StoryImpressions(
            savedInstanceState?.getStringArrayList(KEY_ANALYTICS_SHOWN).orEmpty()
        )
        if (savedInstanceState != null) {
            // Restores only on recreation; otherwise the value the host set before showing is
            // kept.
            initialHidden = savedInstanceState.getBoolean(KEY_INITIAL_HIDDEN)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(KEY_ANALYTICS_SHOWN, impressions.savedKeys())
        outState.putBoolean(KEY_INITIAL_HIDDEN, initialHidden)
    }

    override fun onResume() {
        super.onResume()
        // Allow the premium screen to be opened again once the sheet is back in front.
        premiumNavigationPending = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // Ties the composition to the view tree's lifecycle, so a recreated view composes its
        // content again.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            (this as BottomSheetDialog).behavior.apply {
                isFitToContents = true
                // Together with the expanded state, the sheet opens fully and a swipe down hides
                // it without stopping at a collapsed height.
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once per view creation; any one of the three memberships unlocks the toggle.
        val memberships = profileRepository.getMembershipTypes()
        val canHide = memberships.isPremium() ||
            memberships.isBusiness() ||
            memberships.isVerified()

        (view as ComposeView).setContent {
            StoryComposeTheme {
                // initialHidden only seeds the first composition; after that the user's choice
                // survives configuration changes.
                var hidden by rememberSaveable { mutableStateOf(initialHidden) }

                AnonymousViewScreen(
                    canHideViewers = canHide,
                    hidden = hidden,
                    onHiddenChange = {
                        hidden = it
                        trackAction("toggle", "enabled" to it)
                    },
                    onLockedToggle = {
                        if (!premiumNavigationPending) {
                            premiumNavigationPending = true
                            trackAction("locked_toggle")
                            analytics.premium("anonymous", "anonymous_sheet", "locked_toggle")
                            requireContext().openPremiumActivity(PREMIUM_SOURCE)
                        }
                    },
                    onDone = {
                        trackAction("done", "enabled" to hidden, "changed" to (hidden != initialHidden))
                        if (hidden != initialHidden) {
                            // For example, if initialHidden is false and the user toggles on and
                            // then off again, the event reports changed=false and no callback
                            // fires.
                            onHiddenChange?.invoke(hidden)
                        }
                        dismissAllowingStateLoss()
                    },
                    onExplanationImpression = {
                        if (impressions.record("open")) {
                            // The entry point comes from arguments or falls back to "unknown", and
                            // enabled reports the starting value, not the current toggle.
                            analytics.send(
                                StoryAnalyticsEvent.ANONYMOUS_OPEN,
                                "entry_point" to (arguments?.getString(ENTRY_POINT_EXTRA) ?: "unknown"),
                                "enabled" to initialHidden,
                            )
                        }
                    },
                )
            }
        }
    }

    /**
     * Every action event carries the fixed entry point "anonymous_sheet" and the action name,
     * followed by the caller's extra pairs.
     */
    private fun trackAction(action: String, vararg params: Pair<String, Any?>) {
        analytics.send(
            StoryAnalyticsEvent.ANONYMOUS_ACTION,
            "entry_point" to "anonymous_sheet",
            "action" to action,
            *params,
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed?.invoke()
    }

    companion object {
        val TAG = AnonymousViewSheet::class.java.name
        private const val ENTRY_POINT_EXTRA = "entry_point"
        private const val KEY_ANALYTICS_SHOWN = "analytics_shown"
        private const val KEY_INITIAL_HIDDEN = "initial_hidden"
        private const val PREMIUM_SOURCE = 1

        /**
         * The entry point is stored in the arguments bundle, which survives recreation, and is
         * read back by the open impression.
         */
        fun newInstance(entryPoint: String = "unknown"): AnonymousViewSheet =
            AnonymousViewSheet().apply {
                arguments = Bundle().also { it.putString(ENTRY_POINT_EXTRA, entryPoint) }
            }
    }
}
