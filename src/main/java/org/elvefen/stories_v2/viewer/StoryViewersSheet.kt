/*
 * Shows the viewers of one story segment in a bottom sheet whose content is a Compose screen
 * driven by StoryViewersViewModel state. newInstance puts the segment id, view count and entry
 * point into the arguments. onViewCreated starts the load and routes the screen's callbacks to
 * this fragment's methods. The sheet's height follows the premium flag: it is set in onStart and
 * again whenever the collected state's premium value changes. Analytics events are gated by
 * StoryImpressions, whose keys are saved and restored with the instance state, and a pending flag
 * stops the premium purchase screen from launching twice.
 */
package org.elvefen.stories_v2.viewer

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.domain.stories.model.StoryViewer
import org.elvefen.openProfile
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.stories_v2.analytics.StoriesAnalytics
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.analytics.StoryImpressions
import org.elvefen.stories_v2.upload.view.StoryComposeTheme
import org.elvefen.stories_v2.viewmodel.StoryViewersViewModel
import org.elvefen.ui.compose.theme.LinkTypography
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

class StoryViewersSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    override val peekHeightPercentage: Float = 0.75f
    override val cornerRadiusDp: Int = 28
    override val isFixedPeekHeight: Boolean = false
    override val themeResId: Int = R.style.Widget_Signal_FixedRoundedCorners_StoryDark

    /**
     * Set by the caller and run after the dialog is dismissed; it is a plain field, so a recreated
     * sheet starts with it null.
     */
    var onDismissed: (() -> Unit)? = null

    /**
     * Lazy, so the arguments are read only on first use, after newInstance has set them; a missing
     * id becomes an empty string.
     */
    private val segmentId: String by lazy { requireArguments().getString(ARG_SEGMENT_ID).orEmpty() }
    /**
     * A missing count reads as 0, the Bundle default for getInt.
     */
    private val viewCount: Int by lazy { requireArguments().getInt(ARG_VIEW_COUNT) }
    private val viewModel: StoryViewersViewModel by viewModel()
    private val profileRepository: ProfileRepository by inject()
    private val analytics: StoriesAnalytics by lazy { StoriesAnalytics(profileRepository) }
    /**
     * Replaced in onCreate with an instance built from any keys restored from saved state.
     */
    private var impressions = StoryImpressions()
    /**
     * Set before the purchase screen launches and cleared when its result arrives or this fragment
     * resumes, so the block on repeat launches lasts only while that screen is open.
     */
    private var premiumNavigationPending = false
    private val premiumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        premiumNavigationPending = false
        // On return the premium state may have changed, so access is reloaded, whatever the
        // result.
        viewModel.refreshAccess()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the impression keys, so events already sent are still gated after a
        // configuration change.
        impressions = StoryImpressions(savedInstanceState?.getStringArrayList(KEY_ANALYTICS_SHOWN).orEmpty())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(KEY_ANALYTICS_SHOWN, impressions.savedKeys())
    }

    override fun onResume() {
        super.onResume()
        premiumNavigationPending = false
    }

    override fun onStart() {
        super.onStart()
        // The dialog exists by onStart, so the height can be applied from the view model's current
        // premium value.
        updateSheetHeight(viewModel.premium)
    }

    internal fun updateSheetHeight(premium: Boolean) {
        // Returns quietly if the dialog or its sheet view is not available yet.
        val dialog = dialog as? BottomSheetDialog ?: return
        val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        // Premium users get a fixed share of the screen, e.g. a 2000 px display times 0.75 gives
        // 1500 px; everyone else gets a sheet that wraps its content.
        val height = if (premium) {
            (resources.displayMetrics.heightPixels * peekHeightPercentage).toInt()
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // The premium cap matches the fixed height, and without premium the cap is lifted to
        // MATCH_PARENT.
        dialog.behavior.maxHeight = if (premium) height else ViewGroup.LayoutParams.MATCH_PARENT

        sheet.layoutParams = sheet.layoutParams.apply {
            this.height = height
        }
        sheet.requestLayout()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Disposes the composition with the view tree lifecycle, so it does not outlive the
        // fragment's view.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            // Fits content, skips the collapsed state and opens expanded, so a drag down dismisses
            // the sheet instead of stopping at a peek height.
            behavior.isFitToContents = true
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called on each view creation, before the content is set, so the screen's first
        // collection sees a load in progress.
        viewModel.load(segmentId, viewCount)

        (view as ComposeView).setContent {
            StoryComposeTheme {
                MaterialTheme(typography = LinkTypography) {
                    val state by viewModel.state.collectAsState()

                    // Keyed on premium, so the height is reapplied only when that flag changes.
                    LaunchedEffect(state.premium) {
                        updateSheetHeight(state.premium)
                    }

                    StoryViewersScreen(
                        state = state,
                        onLoadMore = viewModel::loadMore,
                        onRetry = {
                            trackClick("retry")
                            viewModel.retry()
                        },
                        onClose = {
                            trackClick("close")
                            dismissAllowingStateLoss()
                        },
                        onDraggableChanged = ::setSheetDraggable,
                        onViewerClick = ::onViewerClick,
                        onPremiumClick = ::openPremium,
                        onVisible = ::onContentVisible
                    )
                }
            }
        }
    }

    /**
     * Lets the screen turn off sheet dragging; it does nothing if the dialog is not a
     * BottomSheetDialog.
     */
    internal fun setSheetDraggable(draggable: Boolean) {
        (dialog as? BottomSheetDialog)?.behavior?.isDraggable = draggable
    }

    internal fun onViewerClick(viewer: StoryViewer) {
         // Only premium users can open a viewer's profile, and only if the username is not blank;
         // other taps do nothing.
         if (!viewer.username.isNullOrBlank() && viewModel.premium) {
             trackClick("profile")
             requireContext().openProfile(username = viewer.username)
         }
    }

    internal fun onContentVisible(mode: String?) {
        // The "open" event is sent only when record returns true for that key, and the entry point
        // falls back to "unknown".
        if (impressions.record("open")) {
            analytics.send(StoryAnalyticsEvent.VIEWERS_OPEN, "entry_point" to (arguments?.getString(ARG_ENTRY_POINT) ?: "unknown"))
        }
        // The mode string is used as an impression key alongside "open", and a null mode sends
        // nothing.
        if (mode != null && impressions.record(mode)) {
            analytics.send(StoryAnalyticsEvent.VIEWERS_SHOWN, "mode" to mode, "viewers_bucket" to StoriesAnalytics.bucket(viewModel.state.value.totalCount))
        }
    }

    /**
     * The row position defaults to null for clicks not tied to a list row.
     */
    private fun trackClick(target: String, rowPosition: Int? = null) {
        analytics.send(
            StoryAnalyticsEvent.VIEWERS_CLICK,
            "target" to target,
            "viewers_bucket" to StoriesAnalytics.bucket(viewModel.state.value.totalCount),
            "row_position" to rowPosition
        )
    }

    internal fun openPremium(target: String, rowPosition: Int?) {
        // Returns early while a launch is pending, so repeated taps send no extra events and open
        // no second purchase screen.
        if (premiumNavigationPending) return
        premiumNavigationPending = true
        trackClick(target, rowPosition)
        analytics.premium("viewers", "viewers_sheet", target, "viewers_bucket" to StoriesAnalytics.bucket(viewModel.state.value.totalCount), "row_position" to rowPosition)
        premiumLauncher.launch(
            BuyPremiumActivity.newIntent(
                requireContext(),
                1,
                purchaseType = "stories_viewers"
            )
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the superclass has handled the dismissal.
        onDismissed?.invoke()
    }

    companion object {
        /**
         * The class name, for use as a fragment tag.
         */
        val TAG: String = StoryViewersSheet::class.java.name

        private const val ARG_SEGMENT_ID = "segment_id"
        private const val ARG_VIEW_COUNT = "view_count"
        private const val ARG_ENTRY_POINT = "entry_point"
        private const val KEY_ANALYTICS_SHOWN = "analytics_shown"

        /**
         * The entry point defaults to "unknown", the same value onContentVisible uses when the
         * argument is missing.
         */
        fun newInstance(segmentId: String, viewCount: Int, entryPoint: String = "unknown"): StoryViewersSheet {
            return StoryViewersSheet().apply {
                arguments = bundleOf(
                    ARG_SEGMENT_ID to segmentId,
                    ARG_VIEW_COUNT to viewCount,
                    ARG_ENTRY_POINT to entryPoint
                )
            }
        }
    }
}
