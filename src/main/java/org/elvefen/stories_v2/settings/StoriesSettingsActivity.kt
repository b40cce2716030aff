/*
 * Shows the stories settings in Compose: the activity sets a themed navigation host and then
 * adjusts the system bars. The host starts at "hub" and gives each destination a view model from
 * Koin, whose state flow is collected as Compose state and handed to a screen together with
 * callbacks. The hub moves on through route strings from its screen, and each sub-screen pops back
 * to it. Error flows from the sub-screen view models become short toasts through
 * CollectErrorToasts.
 */
package org.elvefen.stories_v2.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import org.elvefen.stories_v2.settings.ui.StorySettingsTheme
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.SharedFlow
import org.koin.androidx.compose.koinViewModel
import org.elvefen.stories_v2.settings.hub.StoriesSettingsHubScreen
import org.elvefen.stories_v2.settings.hub.StoriesSettingsHubViewModel
import org.elvefen.stories_v2.settings.notifications.StoryNotificationsScreen
import org.elvefen.stories_v2.settings.notifications.StoryNotificationsViewModel
import org.elvefen.stories_v2.settings.people.StoryPeopleConfigs
import org.elvefen.stories_v2.settings.people.StoryPeopleListScreen
import org.elvefen.stories_v2.settings.people.hidden.HiddenStoriesViewModel
import org.elvefen.stories_v2.settings.people.mutednotify.MutedNotifyViewModel
import org.elvefen.stories_v2.settings.people.notify.NotifyAuthorsViewModel
import org.thoughtcrime.securesms.R

/**
 * Root host activity for the Stories Settings Compose surface.
 *
 * Hosts a single [StoriesSettingsNavHost] for the section.
 */
class StoriesSettingsActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // onFinish goes through the back-press dispatcher, so any enabled back callbacks run first;
    // with none, the activity's default back handling applies.
    setContent {
      StorySettingsTheme {
        StoriesSettingsNavHost(
          onFinish = { onBackPressedDispatcher.onBackPressed() }
        )
      }
    }

    // Runs after setContent, so the content view passed here already holds the Compose tree.
    Android16SystemBarsUtil.configureSystemBarsFull(
      window,
      findViewById(android.R.id.content)
    )
  }

  companion object {
    /**
     * Builds an explicit intent with no extras; the caller starts the activity with it.
     */
    fun newIntent(context: Context): Intent =
      Intent(context, StoriesSettingsActivity::class.java)
  }
}

/**
 * Internal nav graph for the stories settings: hub → {notifications,
 * notify_authors, muted_notify, hidden}.
 */
@Composable
internal fun StoriesSettingsNavHost(onFinish: () -> Unit) {
    val navController = rememberNavController()
    // These route literals must match the strings the hub screen passes to onNavigate; they equal
    // the constants in StoriesSettingsRoute but are not taken from them.
    NavHost(navController = navController, startDestination = "hub") {
        composable("hub") {
            // Inside a NavHost destination, koinViewModel uses the back stack entry as its owner,
            // so each destination gets its own view model that lives as long as its entry.
            val vm = koinViewModel<StoriesSettingsHubViewModel>()
            val state = vm.state.collectAsState()
            // The hub's back action closes the whole activity, while the other destinations only
            // pop back to the hub.
            StoriesSettingsHubScreen(
                state = state.value,
                onBack = onFinish,
                onNavigate = { route -> navController.navigate(route) },
            )
        }
        composable("notifications") {
            val vm = koinViewModel<StoryNotificationsViewModel>()
            val enabled = vm.enabled.collectAsState()
            CollectErrorToasts(vm.errors, R.string.story_settings_action_failed)
            StoryNotificationsScreen(
                enabled = enabled.value,
                onBack = { navController.popBackStack() },
                onToggle = vm::setEnabled,
            )
        }
        // The three list destinations share StoryPeopleListScreen and differ only in config, view
        // model and error message.
        composable("notify_authors") {
            val vm = koinViewModel<NotifyAuthorsViewModel>()
            val state = vm.state.collectAsState()
            CollectErrorToasts(vm.errors, R.string.story_settings_action_failed)
            StoryPeopleListScreen(
                config = StoryPeopleConfigs.NotifyAuthors,
                state = state.value,
                onStart = vm::start,
                onBack = { navController.popBackStack() },
                onAction = vm::onAction,
                onLoadMore = vm::loadMore,
                onRetry = vm::retry,
            )
        }
        composable("muted_notify") {
            val vm = koinViewModel<MutedNotifyViewModel>()
            val state = vm.state.collectAsState()
            CollectErrorToasts(vm.errors, R.string.story_settings_action_failed)
            StoryPeopleListScreen(
                config = StoryPeopleConfigs.MutedNotify,
                state = state.value,
                onStart = vm::start,
                onBack = { navController.popBackStack() },
                onAction = vm::onAction,
                onLoadMore = vm::loadMore,
                onRetry = vm::retry,
            )
        }
        composable("hidden") {
            val vm = koinViewModel<HiddenStoriesViewModel>()
            val state = vm.state.collectAsState()
            // Hidden stories report failures with their own unhide message instead of the shared
            // action-failed text.
            CollectErrorToasts(vm.errors, R.string.story_hidden_unhide_failed)
            StoryPeopleListScreen(
                config = StoryPeopleConfigs.Hidden,
                state = state.value,
                onStart = vm::start,
                onBack = { navController.popBackStack() },
                onAction = vm::onAction,
                onLoadMore = vm::loadMore,
                onRetry = vm::retry,
            )
        }
    }
}

@Composable
private fun CollectErrorToasts(errors: SharedFlow<Unit>, @StringRes message: Int) {
    val context = LocalContext.current
    // Collection restarts if a different flow instance is passed in and stops when the destination
    // leaves composition, so errors emitted while it is off screen are not shown unless the flow
    // replays them.
    LaunchedEffect(errors) {
        errors.collect {
            // One toast per emission; the Unit value carries no detail, so the fixed message is
            // all the user sees.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
