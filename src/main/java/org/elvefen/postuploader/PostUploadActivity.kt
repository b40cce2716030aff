/*
 * Shows a screen where the user finishes a post built from media passed in the launch intent. The
 * screen shows up to two cover thumbnails, a description field and a settings list for audience
 * and content flags. That list is rebuilt from the view model's postSettings after every tap.
 * Confirming publish hands the media and description to the view model. Two coroutines then follow
 * its processing state and its initiate result, and both drive one shared loading state for the
 * UI. A successful initiate queues a background upload job and closes the screen with RESULT_OK. A
 * post-limit error sends the user to a screen chosen by membership.
 */
package org.elvefen.postuploader

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.components.ui.view.BaseListActivity
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.openBuyBusiness
import org.elvefen.openPremiumActivity
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.exceptions.PostLimitException
import org.elvefen.postuploader.job.PostUploadJob
import org.elvefen.postuploader.viewmodel.MediaProcessingState
import org.elvefen.postuploader.viewmodel.PostUploadViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLConfiguration
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.databinding.PostUploadActivityBinding
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.mediasend.Media
import org.thoughtcrime.securesms.mms.DecryptableStreamUriLoader
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter
import org.thoughtcrime.securesms.util.setVisible

/*
* Screen for publishing a post: description, audience and content settings.
*/
class PostUploadActivity : BaseListActivity() {

    /**
     * Launch payload that newIntent stores under EXTRA_ARGS and initUploadData reads back;
     * previews is the media to publish, with the first one or two items used as cover thumbnails.
     */
    @Parcelize
    class Args(val previews: List<Media>) : Parcelable
    
    // ViewBinding
    private var _b: PostUploadActivityBinding? = null
    /**
     * Throws once onDestroy has set _b to null, so code that can run late (the flow collectors and
     * setUILoadingState) checks _b before touching views.
     */
    private val b get() = _b!!
    
    // ViewModel
    private val viewModel: PostUploadViewModel by viewModel()

    // MyProfile ViewModel
    private val myProfileViewModel: MyProfileViewModel by inject()
    
    // Stuff we get from the intent
    private var previewMedia: List<Media>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setContentView and before the init calls below, since all
        // of them read views through b.
        _b = PostUploadActivityBinding.inflate(layoutInflater)
        setContentView(b.root)
        Android16SystemBarsUtil.configureSystemBarsFull(window, findViewById(android.R.id.content))

        initUploadData()
        initListeners()
        setupObservers()
    }

    private fun initUploadData() {
        val args = intent.getParcelableExtra<Args>(EXTRA_ARGS)
        // With missing or empty args previewMedia stays null, so a later publish confirmation does
        // nothing, because its callback runs only on non-null media.
        if (args == null || args.previews.isEmpty()) return

        val previews = args.previews
        previewMedia = previews

        with(b) {
            // The second cover is shown only for two or more previews; with three previews, items
            // 0 and 1 are drawn and item 2 gets no thumbnail.
            coverImage2.setVisible(previews.size > 1)
            // The uri is wrapped in DecryptableUri so Glide loads it through
            // DecryptableStreamUriLoader, and override(512, 512) caps the decoded size of the
            // thumbnail.
            Glide.with(this@PostUploadActivity)
                .load(DecryptableStreamUriLoader.DecryptableUri(previews.first().uri))
                .centerCrop()
                .override(512, 512)
                .into(coverImage)
            if (previews.size > 1) {
                Glide.with(this@PostUploadActivity)
                    .load(DecryptableStreamUriLoader.DecryptableUri(previews[1].uri))
                    .centerCrop()
                    .override(512, 512)
                    .into(coverImage2)
            }
        }
    }

    private fun initListeners() {
        val context = this
        with(b) {
            btnPublish.setOnClickListener {
                // Taps are ignored while the view model reports processing, so a second tap during
                // media processing cannot start another publish.
                if (context.viewModel.isProcessing()) {
                    return@setOnClickListener
                }

                // Check if PostUploadJob is already running
                if (context.isPostUploadJobRunning()) {
                    // stopLoading = false leaves the current enabled or disabled state of the UI
                    // as it is, because this case never entered loading.
                    context.showErrorPopup(
                        getString(R.string.error),
                        getString(R.string.post_already_uploading),
                        stopLoading = false
                    )
                    return@setOnClickListener
                }

                // The actual publish starts only from the confirmation dialog's positive callback.
                context.showPublishConfirmation()
            }

            toolbar.setNavigationOnClickListener { finish() }
        }

        setupEditTextScrollHandling()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupEditTextScrollHandling() {
        b.descriptionEditText.setOnTouchListener { v, event ->
            val editText = v as EditText
            // The field can scroll when it has text beyond its bounds in either direction; only
            // then is the parent kept from stealing the gesture.
            val canScroll = editText.canScrollVertically(1) || editText.canScrollVertically(-1)

            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // Disallow parent scrolling when user starts touching EditText and it can scroll
                    if (canScroll) {
                        editText.parent.requestDisallowInterceptTouchEvent(true)
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Allow parent scrolling when touch ends
                    editText.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves the touch unconsumed, so the EditText still gets its normal
            // cursor, selection and scrolling behavior.
            false
        }
    }

    private fun isPostUploadJobRunning(): Boolean {
        val jobManager = ApplicationDependencies.getJobManager()
        // Any pending job in this queue counts as running.
        return !jobManager.areQueuesEmpty(setOf(PostUploadJob.QUEUE))
    }

    private fun showPublishConfirmation() {
        val context = this
        CustomPopupDialog.showWarning(
            context,
            context.getString(R.string.publish_post),
            context.getString(R.string.publish_post_confirmation),
            {
                // The description is read when the user confirms, not when the dialog opens, so
                // edits made before confirming are included.
                context.previewMedia?.let { media ->
                    // Get description from EditText
                    val description = b.descriptionEditText.text.toString()
                    context.viewModel.processMediaAndPublish(media, description)
                }
            },
            {
                // Nothing to do on cancel
            }
        )
    }

    private fun showErrorPopup(title: String, message: String, stopLoading: Boolean = true) {
        // Skip when the activity is finishing or destroyed
        if (isFinishing || isDestroyed) {
            return
        }

        // Only unlock UI when explicitly requested
        if (stopLoading) {
            setUILoadingState(isLoading = false, showPublishProgress = true)
        }

        CustomPopupDialog.showError(this, title, message)
    }

    private fun setupObservers() {
        lifecycleScope.launch {
            // Runs in lifecycleScope, so collection stops when the activity is destroyed; an Error
            // uses the default stopLoading = true and so re-enables the UI.
            viewModel.processingState.collect { state ->
                if (_b == null) return@collect
                when (state) {
                    is MediaProcessingState.Processing -> setUILoadingState(isLoading = true, showPublishProgress = true)

                    is MediaProcessingState.Error -> showErrorPopup(
                        title = getString(R.string.error), message = state.message
                    )

                    is MediaProcessingState.Idle -> Unit
                }
            }
        }

        lifecycleScope.launch {
            viewModel.initiateResult.collect { result ->
                if (_b == null) return@collect
                // A null result carries no outcome and is skipped.
                result?.let {
                    when (it) {
                        is ResultPostUpload.Loading -> setUILoadingState(isLoading = true, showPublishProgress = true)
                        is ResultPostUpload.Success -> {
                            val response = it.data

                            // Post initiate success, queue the background upload job and finish
                            viewModel.enqueuePostUploadJob(response)
                            viewModel.clearAllState()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        is ResultPostUpload.Error -> {
                            if (it.exception is PostLimitException) {
                                // The UI is unlocked first so the screen is usable again when the
                                // user returns from the page or sheet opened below.
                                setUILoadingState(isLoading = false, showPublishProgress = true)

                                // Reads the current value of the profile data without waiting, so
                                // a profile that has not loaded yet reaches the membership checks
                                // as null.
                                val myProfileData = myProfileViewModel.myProfileData.value
                                val isPremium = myProfileData?.membershipTypes.isPremium()
                                val isBusiness = myProfileData?.membershipTypes.isBusiness()

                                // Routing, for example: not premium and not business opens the
                                // premium page with 1; premium only opens the business purchase
                                // page; any user with business shows the limit sheet, even when
                                // also premium.
                                when {
                                    !isPremium && !isBusiness -> {
                                        // User is standard, show premium subscription page
                                        this@PostUploadActivity.openPremiumActivity(1)
                                    }

                                    isPremium && !isBusiness -> {
                                        // User is premium but not business, show business subscription page
                                        this@PostUploadActivity.openBuyBusiness()
                                    }

                                    else -> {
                                        // User is business, show the bottom sheet
                                        val postLimit = (it.exception as? PostLimitException)?.limit ?: "0"
                                        // The limit comes from the exception that the outer branch
                                        // already checked, and "0" is used when limit is null.
                                        PublicationLimitBottomSheet.newInstance(postLimit)
                                            .show(supportFragmentManager, "BOTTOM")
                                    }
                                }
                            } else {
                                // Other errors, show error popup and stop loading
                                showErrorPopup(
                                    title = getString(R.string.error),
                                    message = getString(R.string.failed_initiate_post, it.message),
                                    stopLoading = true
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Central toggle for the loading UI; every caller passes showPublishProgress = true, so the
     * progress and button swap always happens.
     */
    private fun setUILoadingState(isLoading: Boolean, showPublishProgress: Boolean = true) {
        if (_b == null) return
        val enabled = !isLoading
        b.btnPublish.apply {
            setButtonEnabled(this, enabled)
        }
        // Disabled parts are dimmed to 0.6 alpha and restored to 1.0 when loading ends.
        b.btnDraftFrame.alpha = if (enabled) 1.0f else 0.6f
        b.btnPublishFrame.alpha = if (enabled) 1.0f else 0.6f

        b.descriptionEditText.apply {
            isEnabled = enabled
            isFocusable = enabled
            isFocusableInTouchMode = enabled
            alpha = if (enabled) 1.0f else 0.6f
        }
        b.toolbar.isEnabled = enabled

        b.recycler.apply {
            isEnabled = enabled
            alpha = if (enabled) 1.0f else 0.6f
            // suppressLayout(true) freezes layout passes of the settings list while loading, and
            // false resumes them.
            suppressLayout(isLoading)
        }
        if (showPublishProgress) {
            // INVISIBLE keeps the view's space in the layout, so swapping the progress indicator
            // and the button does not shift the surrounding views.
            b.publishProgress.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
            b.btnPublish.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Clearing clickable and focusable as well as enabled stops the button from taking taps or
     * focus while it is disabled.
     */
    private fun setButtonEnabled(button: MaterialButton, enabled: Boolean) {
        button.apply {
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
            alpha = if (enabled) 1.0f else 0.6f
        }
    }

    override fun bindAdapter(adapter: MappingAdapter) {
        super.bindAdapter(adapter)
        // Fills the list once when the adapter is bound; later changes go through
        // refreshConfiguration.
        adapter.submitList(getConfiguration().toMappingModelList())
    }

    /**
     * Builds a snapshot of the settings list from postSettings.value at call time, so a checked
     * state only changes when the list is rebuilt after a click.
     */
    private fun getConfiguration(): DSLConfiguration {
        val context = this
        return configure {
            sectionHeaderPref(R.string.audience)

            // The three audience radios map to visibleStatus 1, 2 and 3; tapping Followers calls
            // setVisibleStatus(2), and the rebuild then shows Followers checked and the other two
            // unchecked.
            radioFirstPref(
                title = DSLSettingsText.from(R.string.all_users),
                isChecked = context.viewModel.postSettings.value.visibleStatus == 1,
                onClick = {
                    context.viewModel.setVisibleStatus(1)
                    context.refreshConfiguration()
                }
            )

            radioPref(
                title = DSLSettingsText.from(R.string.followers),
                isChecked = context.viewModel.postSettings.value.visibleStatus == 2,
                onClick = {
                    context.viewModel.setVisibleStatus(2)
                    context.refreshConfiguration()
                }
            )

            radioLastPref(
                title = DSLSettingsText.from(R.string.only_me),
                isChecked = context.viewModel.postSettings.value.visibleStatus == 3,
                onClick = {
                    context.viewModel.setVisibleStatus(3)
                    context.refreshConfiguration()
                }
            )

            // Separates the audience radios from the content switches.
            dividerPref()

            // Add AI generated switch (first switch)
            switchFirstPref(
                title = DSLSettingsText.from(R.string.add_ai_stamp),
                summary = DSLSettingsText.from(R.string.add_ai_stamp_desc),
                isChecked = context.viewModel.postSettings.value.aiGenerated,
                onClick = {
                    context.viewModel.toggleAiGenerated()
                    context.refreshConfiguration()
                }
            )

            // Add adult content switch
            switchPref(
                title = DSLSettingsText.from(R.string.adult_content),
                summary = DSLSettingsText.from(R.string.adult_content_desc),
                isChecked = context.viewModel.postSettings.value.adultContent,
                onClick = {
                    context.viewModel.toggleAdultContent()
                    context.refreshConfiguration()
                }
            )

            // Each switch click toggles one flag in the view model and rebuilds the list so the
            // switch shows the new value.
            switchPref(
                title = DSLSettingsText.from(R.string.enable_comments),
                isChecked = context.viewModel.postSettings.value.commentAvailable,
                onClick = {
                    context.viewModel.toggleCommentAvailable()
                    context.refreshConfiguration()
                }
            )

            // Add allow download switch (last switch)
            switchLastPref(
                title = DSLSettingsText.from(R.string.enable_download),
                isChecked = context.viewModel.postSettings.value.allowDownload,
                onClick = {
                    context.viewModel.toggleAllowDownload()
                    context.refreshConfiguration()
                }
            )
        }
    }

    /**
     * Resubmits a freshly built list; if the recycler is null or its adapter is not a
     * MappingAdapter, nothing happens.
     */
    private fun refreshConfiguration() {
        val recyclerView = recyclerView
        val adapter = recyclerView?.adapter as? MappingAdapter
        if (adapter != null) {
            adapter.submitList(getConfiguration().toMappingModelList())
        }
    }

    override fun onDestroy() {
        // Clean up post files only on actual destruction, not configuration changes
        if (!isChangingConfigurations) {
            // On a configuration change the activity is recreated with the same view model, so the
            // post files are removed only on a real destroy.
            viewModel.cleanupFiles()
        }

        // Clear binding
        _b = null

        // The binding is already null here, so any collector still running sees _b == null and
        // returns early.
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ARGS = "extra_args"

        /**
         * Builds the intent that carries Args under EXTRA_ARGS, the key initUploadData reads.
         */
        fun newIntent(context: Context, args: Args): Intent {
            return Intent(context, PostUploadActivity::class.java).apply {
                putExtra(EXTRA_ARGS, args)
            }
        }
    }
}
