/*
 * Hosts StoriesViewerFragment full screen and edge to edge. newIntent writes a StoryLaunchSource
 * into the intent extras, and onCreate reads it back when it first creates the fragment.
 */
package org.elvefen.stories_v2

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.view.WindowCompat
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

class StoriesViewerActivity : BaseActivity() {

    companion object {
        fun newIntent(
            context: Context,
            source: StoryLaunchSource = StoryLaunchSource.FromTray()
        ): Intent = Intent(context, StoriesViewerActivity::class.java).apply {
            putExtras(source.toBundle())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Portrait is locked on every API level except 26 and 27, where the device orientation is
        // left as it is.
        if (Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The window draws behind the system bars with a transparent status bar, and setting the
        // light appearance to false keeps the bar icons light.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        setContentView(R.layout.activity_stories_viewer)

        // The fragment is added only while the container is empty, so a recreated activity keeps
        // its restored fragment instead of stacking a new one.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, StoriesViewerFragment.newInstance(parseSource()))
                .commit()
        }
    }

    private fun parseSource(): StoryLaunchSource = StoryLaunchSource.fromBundle(intent.extras)

    override fun handlesOwnInsets(): Boolean = true
}
