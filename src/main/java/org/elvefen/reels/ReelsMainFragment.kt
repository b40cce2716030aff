/*
 * Hosts the reels content fragment inside a pull-to-refresh layout and switches the system bars
 * into a reels mode while the screen is resumed. Pulling to refresh asks the refresh ViewModel for
 * a refresh, and its isRefreshing flow drives the spinner back through a collector scoped to the
 * view lifecycle. On each resume, the add-post button gets its click handler and, on newer
 * platforms, a top margin matching the status bar inset. Tapping the button requests camera
 * permission before opening the camera for a post.
 */
package org.elvefen.reels

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.content_base.view_model.ContentRefreshViewModel
import org.elvefen.reels.util.ReelsSystemBarsHelper
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.mediasend.v2.MediaSelectionActivity
import org.thoughtcrime.securesms.permissions.Permissions

class ReelsMainFragment : Fragment(R.layout.fragment_main_reels) {

    private val systemBarsHelper = ReelsSystemBarsHelper()

    // Koin ViewModel for refresh state
    private val refreshViewModel: ContentRefreshViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The child is added only on first creation, because after recreation the fragment manager
        // restores it and adding again would stack a second copy.
        if (childFragmentManager.findFragmentById(R.id.fragment_content) == null) {
            childFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.fragment_content, ReelsFragment.newInstance())
                .commitNow()
        }

        // Wire SwipeRefreshLayout to the refresh ViewModel
        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        swipeRefresh.setOnRefreshListener { refreshViewModel.requestRefresh() }

        // Collection runs in the view lifecycle scope, so it stops when the view is destroyed
        // instead of updating a detached SwipeRefreshLayout.
        viewLifecycleOwner.lifecycleScope.launch {
            refreshViewModel.isRefreshing.collect(RefreshingCollector(swipeRefresh))
        }

    }

    override fun onResume() {
        super.onResume()
        val activityAtLaunch = activity
        if (activityAtLaunch != null) {
            // Apply Reels mode to the system bars
            systemBarsHelper.applyReelsMode(activityAtLaunch)
            adjustAddButtonInset()
        }
    }

    override fun onPause() {
        super.onPause()
        val activityAtLaunch = activity
        if (activityAtLaunch != null) {
            // Restore default mode only if the activity isn't being finished.
            if (!activityAtLaunch.isFinishing) {
                systemBarsHelper.restoreDefaultMode(activityAtLaunch)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun adjustAddButtonInset() {
        val root = view ?: return
        val addBtn = root.findViewById<View>(R.id.add_post_btn) ?: return
        // setOnClickListener replaces any earlier listener, so setting it on every resume never
        // adds duplicate handlers.
        addBtn.setOnClickListener { openUploadPost() }
        // Below API level 35 the margin is left untouched, but the click listener above is still
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        // When root insets are not yet available the margin is left as is and the adjustment
        // runs again once the decor view is attached.
        val decor = requireActivity().window.decorView
        val rootInsets = ViewCompat.getRootWindowInsets(decor)
        if (rootInsets == null) {
            // The retry is skipped if the fragment was paused before the posted action runs.
            decor.post { if (isResumed) adjustAddButtonInset() }
            return
        }
        // For example, a status bar inset of 63 pixels becomes a 63-pixel top margin, pushing the
        // button below the bar.
        val inset = rootInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val lp = addBtn.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = inset
        addBtn.layoutParams = lp
    }

    private fun openUploadPost() {
        Permissions.with(requireActivity())
            .request(Manifest.permission.CAMERA)
            .ifNecessary()
            .withRationaleDialog(
                getString(R.string.ConversationActivity_to_capture_photos_and_video_allow_signal_access_to_the_camera),
                R.drawable.ic_fluent_camera_24_regular
            )
            .withPermanentDenialDialog(getString(R.string.ConversationActivity_signal_needs_the_camera_permission_to_take_photos_or_video))
            .onAllGranted {
                // requireContext throws if the fragment has been detached by the time the
                // permission result arrives.
                val context = requireContext()
                startActivity(MediaSelectionActivity.cameraForPost(context))
            }
            .onAnyDenied {
                Toast.makeText(
                    requireContext(),
                    R.string.ConversationActivity_signal_needs_camera_permissions_to_take_photos_or_video,
                    Toast.LENGTH_LONG
                ).show()
            }
            .execute()
    }
}
