/*
 * Hosts the profile navigation graph and turns the launching intent's extras into the graph's
 * start arguments. newIntent writes the extras, onCreate reads them back under the same keys with
 * matching defaults, and they are repackaged into one bundle passed to setGraph. The isSelf flag
 * picks the start destination: the landing screen for the user's own profile, the profile screen
 * otherwise. The base context is replaced in attachBaseContext with one whose font scale is fixed,
 * and onResume runs a display size check before the framework resume.
 */
package org.elvefen.profile.view.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import org.koin.core.component.KoinComponent
import org.elvefen.base.ui.AndroidUtilities
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil

class ProfileActivity : AppCompatActivity(), KoinComponent {
    private var userId: Int? = null
    private var username: String = ""
    private var uuid: String = ""
    private var isSelf: Boolean = false
    private var fromActivity: Boolean = true
    private var fromReels: Boolean = false

    companion object {
        val TAG: String = ProfileActivity::class.java.toString()
        private const val EXTRA_SHARE_PROFILE_ID = "share_profile_id"
        private const val EXTRA_SHARE_CONTENT_MESSAGE_ID = "share_content_message_id"

        /**
         * Defaults here mirror the defaults onCreate uses when reading, so an intent missing an
         * extra behaves the same as one built with the default value.
         */
        fun newIntent(
            context: Context,
            userId: Int?,
            username: String?,
            uuid: String?,
            isSelf: Boolean = false,
            fromActivity: Boolean = true,
            fromReels: Boolean = false,
            shareContentMessageId: Long = 0,
            shareProfileId: String? = null
        ): Intent =
            Intent(context, ProfileActivity::class.java).apply {
                // A null userId is read back by getIntExtra as its default, 0.
                putExtra("id", userId)
                putExtra("username", username)
                putExtra("uuid", uuid)
                putExtra("isSelf", isSelf)
                putExtra("fromActivity", fromActivity)
                putExtra("fromReels", fromReels)
                // A message id of 0 cannot be told apart from an absent extra, since onCreate
                // reads it with default 0.
                putExtra(EXTRA_SHARE_CONTENT_MESSAGE_ID, shareContentMessageId)
                putExtra(EXTRA_SHARE_PROFILE_ID, shareProfileId)
            }
    }

    @SuppressLint
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        Android16SystemBarsUtil.configureSystemBarsFull(window, findViewById(android.R.id.content))
        supportActionBar?.hide()

        // 0 stands for a missing or null id from newIntent.
        userId = intent.getIntExtra("id", 0)
        if (userId == 0) {
            userId = 0
        }
        // Null usernames and uuids become empty strings, so the bundle never carries null for
        // these two keys.
        username = intent.getStringExtra("username") ?: ""
        uuid = intent.getStringExtra("uuid") ?: ""
        isSelf = intent.getBooleanExtra("isSelf", false)
        fromActivity = intent.getBooleanExtra("fromActivity", true)
        fromReels = intent.getBooleanExtra("fromReels", false)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val inflater = navController.navInflater
        val graph = inflater.inflate(R.navigation.profile_navigation)
        val shareContentMessageId =
            intent.getLongExtra(EXTRA_SHARE_CONTENT_MESSAGE_ID, 0)

        val shareProfileId =
            intent.getStringExtra(EXTRA_SHARE_PROFILE_ID)


        // The share keys are literal strings equal to the EXTRA constants, so fragments see the
        // same names the intent used; shareProfileId may still be null here.
        val args = bundleOf(
            "id" to userId,
            "uuid" to uuid,
            "username" to username,
            "isSelf" to isSelf,
            "fromActivity" to fromActivity,
            "fromReels" to fromReels,
            "share_content_message_id" to shareContentMessageId,
            "share_profile_id" to shareProfileId
        )

        // The start destination has to be set before setGraph, because setGraph navigates to it
        // immediately using args.
        if (isSelf) {
            graph.setStartDestination(R.id.profileLandingFragment)
        } else {
            graph.setStartDestination(R.id.profileFragment)
        }
        navController.setGraph(graph, args)
    }

    override fun onResume() {
        // Any exception from the display size check is swallowed, so super.onResume is still
        // reached.
        try {
            AndroidUtilities.checkDisplaySize(this, resources.configuration)
        } catch (e: Exception) {

        }
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the activity, but the method still returns whatever the superclass
            // reports.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Wrapping here makes every resource lookup of this activity, including the layout inflated in
     * onCreate, use the altered configuration.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(updateBaseContextLocale(newBase))
    }


    private fun updateBaseContextLocale(context: Context): Context {
        // The configuration is copied so the incoming context's own configuration is not mutated.
        val configuration = Configuration(context.resources.configuration)
        // With fontScale 1.0, sp-sized text ignores the system font size setting; a user setting
        // of 1.3 would still render at 1.0.
        configuration.fontScale = 1.0f  // Lock font size
        return context.createConfigurationContext(configuration)
    }
}
