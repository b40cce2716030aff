/*
 * Hosts the story composer. It reads the media list or text payload from the launching intent and
 * renders the Compose screen from the view model's form, premium, publishing and hidden state
 * flows. User edits go straight to the view model. Audience pickers and list sheets are fragments,
 * and their results return through fragment-result listeners registered in onCreate. View-model
 * events either show error dialogs or finish with RESULT_OK after publishing. The publishing flow
 * toggles a back-press blocker, and audience-row impression keys survive recreation through the
 * saved instance state.
 */
package org.elvefen.stories_v2

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.domain.audience.model.AudienceSource
import org.elvefen.domain.stories.model.StoryAudienceScope
import org.elvefen.domain.stories.model.StoryTextPayload
import org.elvefen.postuploader.CustomPopupDialog
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.analytics.StoryImpressions
import org.elvefen.stories_v2.analytics.analyticsValue
import org.elvefen.stories_v2.upload.audience.AudienceListsSheet
import org.elvefen.stories_v2.upload.audience.PickerVariant
import org.elvefen.stories_v2.upload.audience.StoryPeoplePickerSheet
import org.elvefen.stories_v2.upload.view.StoryComposeTheme
import org.elvefen.stories_v2.upload.view.StoryUploadScreen
import org.elvefen.stories_v2.viewmodel.StoryUploadViewModel
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.mediasend.Media

/**
 * Story composer: choose duration, audience, caption, replies and download
 * settings, then publish the selected media or the text story. Marked as
 * handling insets so the Compose content owns layout beneath the system bars.
 */
class StoryUploadActivity : BaseActivity() {

    /**
     * Intent payload. onCreate finishes at once unless previews is non-empty or textPayload is
     * non-null. When textPayload is null, publishing goes through the media path with previews.
     */
    @Parcelize
    data class Args(
        val previews: List<Media> = emptyList(),
        val textPayload: StoryTextPayload? = null
    ) : Parcelable

    private val viewModel: StoryUploadViewModel by viewModel()
    /**
     * Set by openPaywall and cleared in onResume. Returning from the premium screen resumes this
     * activity, which allows one paywall launch per visit.
     */
    private var premiumNavigationPending = false
    /**
     * This flag is not written to the saved state, so after recreation the first enable of replies
     * shows the warning again.
     */
    private var repliesWarningShown = false
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires. Only RESULT_OK tells the view model about a purchase; a cancelled
     * purchase leaves the state untouched.
     */
    private val premiumLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) viewModel.onPremiumPurchased()
    }
    private var previews: List<Media> = emptyList()
    private var textPayload: StoryTextPayload? = null
    /**
     * Replaced in onCreate with any keys restored from the saved state.
     */
    private var impressions = StoryImpressions()

    // Disabled by default; enabled only while publishing to swallow back presses.
    private val publishingBackLock = object : OnBackPressedCallback(false) {
        // An empty handler still consumes the press, so while enabled the activity cannot be
        // closed with back.
        override fun handleOnBackPressed() = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before setContent so that the first onAudienceShown calls after rotation are
        // already deduplicated.
        impressions = StoryImpressions(
            savedInstanceState?.getStringArrayList(KEY_ANALYTICS_SHOWN) ?: emptyList()
        )
        // Full edge-to-edge: the Compose screen pads its content with the real
        // bar insets. Both bars stay transparent with light glyphs.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // A missing extra yields null args, which falls through to the empty check below.
        val args = intent.getParcelableExtra<Args>(EXTRA_ARGS)
        previews = args?.previews ?: emptyList()
        textPayload = args?.textPayload
        // Returning here skips listener registration and setContent, so nothing is shown before
        // finish completes.
        if (previews.isEmpty() && textPayload == null) {
            finish()
            return
        }
        supportFragmentManager.setFragmentResultListener(
            StoryPeoplePickerSheet.RESULT_KEY, this
        ) { _, bundle -> applyPickerResult(bundle) }
        // A missing or empty list id is ignored. A missing name becomes an empty string.
        supportFragmentManager.setFragmentResultListener(
            AudienceListsSheet.RESULT_KEY, this
        ) { _, bundle ->
            bundle.getString(AudienceListsSheet.RESULT_LIST_ID)?.takeIf { it.isNotEmpty() }?.let {
                viewModel.setList(it, bundle.getString(AudienceListsSheet.RESULT_LIST_NAME) ?: "")
            }
        }
        // This result carries no data that is read; it only makes the view model reload the hidden
        // state.
        supportFragmentManager.setFragmentResultListener(
            AudienceListsSheet.RESULT_HIDDEN_CHANGED, this
        ) { _, _ -> viewModel.refreshHidden() }
        setContent {
            StoryComposeTheme {
                // form uses a delegate, while the other flows are read through .value on each
                // recomposition. Both forms recompose on change.
                val form by viewModel.form.collectAsState()
                StoryUploadScreen(
                    form = form,
                    premium = viewModel.premium.collectAsState().value,
                    publishing = viewModel.publishing.collectAsState().value,
                    hidden = viewModel.hidden.collectAsState().value,
                    allowDownload = textPayload == null,
                    onClose = { finish() },
                    onDuration = viewModel::setDuration,
                    onScope = viewModel::setScope,
                    onAudienceAction = ::openPicker,
                    onAudienceLocked = ::openPaywall,
                    onAudienceClick = { scope, target, locked ->
                        viewModel.analytics.send(
                            StoryAnalyticsEvent.AUDIENCE_CLICK,
                            "audience_scope" to scope.analyticsValue(),
                            "target" to target,
                            "locked" to locked
                        )
                    },
                    onAudienceShown = { scope, locked ->
                        // Once per session per row — dedupe survives
                        // rotation via the saved instance state.
                        if (impressions.record(scope.analyticsValue())) {
                            viewModel.analytics.send(
                                StoryAnalyticsEvent.AUDIENCE_SHOWN,
                                "audience_scope" to scope.analyticsValue(),
                                "locked" to locked
                            )
                        }
                    },
                    onHiddenClick = ::openHidden,
                    onCaption = viewModel::setCaption,
                    onAllowReplies = ::onAllowReplies,
                    onAllowDownload = viewModel::setAllowDownload,
                    onPublish = {
                        textPayload?.let(viewModel::publishText) ?: viewModel.publish(previews)
                    }
                )
            }
        }
        // Tied to this lifecycle, so it is removed on destroy. It starts disabled until publishing
        // emits true.
        onBackPressedDispatcher.addCallback(this, publishingBackLock)
        observeEvents()
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. It stops on onStop and
            // restarts on onStart, so dialogs are never shown to a stopped activity.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // The result is set before finish, so the caller receives RESULT_OK.
                        StoryUploadViewModel.Event.Published -> {
                            setResult(RESULT_OK)
                            finish()
                        }
                        is StoryUploadViewModel.Event.Failed ->
                            CustomPopupDialog.showError(
                                this@StoryUploadActivity,
                                getString(R.string.error),
                                getString(R.string.story_composer_failed_to_publish)
                            )
                        StoryUploadViewModel.Event.AlreadyUploading ->
                            CustomPopupDialog.showError(
                                this@StoryUploadActivity,
                                getString(R.string.error),
                                getString(R.string.story_already_uploading)
                            )
                        is StoryUploadViewModel.Event.RateLimited ->
                            CustomPopupDialog.showError(
                                this@StoryUploadActivity,
                                getString(R.string.story_rate_limit_title),
                                getString(R.string.story_rate_limit_message)
                            )
                        is StoryUploadViewModel.Event.InvalidMedia ->
                            CustomPopupDialog.showError(
                                this@StoryUploadActivity,
                                getString(R.string.story_invalid_media_title),
                                getString(R.string.story_invalid_media_message)
                            )
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Freeze back while the upload is in flight.
                viewModel.publishing.collect {
                    // Mirrors publishing: back is swallowed while it is true and works normally
                    // again once it is false.
                    publishingBackLock.isEnabled = it
                }
            }
        }
    }

    private fun openHidden() {
        AudienceListsSheet.hiddenInstance().show(supportFragmentManager, AudienceListsSheet.TAG)
    }

    private fun openPaywall(scope: StoryAudienceScope) {
        // One launch at a time: repeated taps on locked rows would otherwise
        // stack premium screen launches.
        if (premiumNavigationPending) return
        // Set before the analytics call and the launch, so a second tap in the same visit returns
        // early.
        premiumNavigationPending = true
        viewModel.analytics.premium(
            "audience",
            "composer",
            "audience_row",
            "audience_scope" to scope.analyticsValue()
        )
        premiumLauncher.launch(
            BuyPremiumActivity.newIntent(
                this,
                1,
                purchaseType = "stories_audience"
            )
        )
    }

    override fun onResume() {
        super.onResume()
        // This also runs on first display, where clearing the flag is harmless. Its purpose is to
        // re-arm openPaywall after the premium screen closes.
        premiumNavigationPending = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under KEY_ANALYTICS_SHOWN and read back in onCreate to rebuild impressions.
        outState.putStringArrayList(KEY_ANALYTICS_SHOWN, impressions.savedKeys())
    }

    private fun onAllowReplies(allow: Boolean) {
        // On the first enable, the view model is updated only from the warning's confirm callback,
        // so dismissing it leaves replies off. Because the flag is already true, a second enable
        // applies directly. A disable is always applied immediately.
        if (allow && !repliesWarningShown) {
            repliesWarningShown = true
            CustomPopupDialog.showWarning(
                this,
                getString(R.string.story_replies_warning_title),
                getString(R.string.story_replies_warning_message),
                { viewModel.setAllowReplies(true) }
            )
        } else {
            viewModel.setAllowReplies(allow)
        }
    }

    private fun openPicker(scope: StoryAudienceScope) {
        val form = viewModel.form.value
        // LIST opens the lists sheet with the current list preselected and does not change the
        // scope here. The chosen list arrives through the AudienceListsSheet.RESULT_KEY listener.
        if (scope == StoryAudienceScope.LIST) {
            AudienceListsSheet.newInstance(form.listId).show(supportFragmentManager, AudienceListsSheet.TAG)
            return
        }
        val (variant, ids) = when (scope) {
            StoryAudienceScope.SELECTED -> {
                // SELECTED switches the scope before the picker opens. Every other scope edits
                // exclusions and leaves the scope unchanged.
                viewModel.setScope(scope)
                PickerVariant.SELECTED to form.selectedUserIds
            }
            else -> PickerVariant.EXCLUSIONS to form.excludeUserIds
        }
        // The followers scope picks from followers; every other scope from contacts.
        val source = if (scope == StoryAudienceScope.FOLLOWERS) {
            AudienceSource.FOLLOWERS
        } else {
            AudienceSource.CONTACTS
        }
        // The current ids are passed so the picker opens with the existing selection already
        // ticked.
        StoryPeoplePickerSheet.newInstance(variant, source, ids, scope)
            .show(supportFragmentManager, StoryPeoplePickerSheet.TAG)
    }

    private fun applyPickerResult(bundle: Bundle) {
        // A missing variant becomes an empty string. valueOf then throws for it or for any unknown
        // name, the exception becomes null, and the result is ignored.
        val variant = runCatching {
            PickerVariant.valueOf(bundle.getString(StoryPeoplePickerSheet.RESULT_VARIANT) ?: "")
        }.getOrNull() ?: return
        // A missing id list becomes empty, which clears the selected or excluded users for that
        // variant.
        val ids = bundle.getStringArrayList(StoryPeoplePickerSheet.RESULT_IDS) ?: arrayListOf()
        when (variant) {
            PickerVariant.EXCLUSIONS -> viewModel.setExcludeUsers(ids)
            PickerVariant.SELECTED -> viewModel.setSelectedUsers(ids)
            // CLOSE_FRIENDS results are accepted but change nothing here.
            PickerVariant.CLOSE_FRIENDS -> Unit
        }
    }

    override fun handlesOwnInsets(): Boolean = true

    companion object {
        private const val EXTRA_ARGS = "extra_args"
        private const val KEY_ANALYTICS_SHOWN = "analytics_shown"

        /**
         * Puts the parcelable Args under EXTRA_ARGS, the same key onCreate reads; it is the
         * expected way to build the launch intent.
         */
        fun newIntent(context: Context, args: Args): Intent =
            Intent(context, StoryUploadActivity::class.java).putExtra(EXTRA_ARGS, args)
    }
}
