package org.elvefen.stories_v2.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import org.elvefen.stories_v2.settings.ui.StorySettingsTheme
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil

/**
 * Root host activity for the Stories Settings Compose surface.
 *
 * Hosts a single [StoriesSettingsNavHost] for the section.
 */
class StoriesSettingsActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContent {
      StorySettingsTheme {
        // Back goes through the dispatcher, so enabled callbacks run first; with none, the
        // activity finishes.
        StoriesSettingsNavHost(
          onNavigateBack = { onBackPressedDispatcher.onBackPressed() }
        )
      }
    }

    // Runs after setContent so the content view passed in already holds the Compose hierarchy.
    Android16SystemBarsUtil.configureSystemBarsFull(
      window,
      findViewById(android.R.id.content)
    )
  }

  companion object {
    fun newIntent(context: Context): Intent =
      Intent(context, StoriesSettingsActivity::class.java)
  }
}
