/*
 * Hosts the gift premium navigation graph in an edge-to-edge window. The start destination depends
 * on the from_sticker_store extra, and selected launch extras are forwarded as the graph's start
 * arguments. Window setup runs after setContentView and makes the system bars transparent. The bar
 * icon appearance is chosen by night mode. attachBaseContext swaps in a context whose font scale
 * is fixed at 1.0.
 */
package org.elvefen.billing.view.activities

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.fragment.NavHostFragment
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityGiftPremiumBinding

class GiftPremiumActivity : AppCompatActivity() {

    /**
     * Read lazily from the intent on first use. The safe call makes this a Boolean?, which is why
     * it is compared with == true below.
     */
    private val fromStickerStore by lazy {
        intent?.getBooleanExtra("from_sticker_store", false)
    }

    private lateinit var binding: ActivityGiftPremiumBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGiftPremiumBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Content draws behind the system bars. The insets listener below zeroes the root's
        // padding but returns the insets unchanged.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // The contrast-enforcement flags exist only from API 29 (Q) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        val insetsController = WindowInsetsControllerCompat(window, binding.root)

        // The mask isolates the night-mode bits. The value is true when night mode is not on, so
        // dark bar icons are used by day and light icons at night.
        val isDarkModeOn =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES

        insetsController.isAppearanceLightStatusBars = isDarkModeOn

        insetsController.isAppearanceLightNavigationBars = isDarkModeOn

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            v.setPadding(0, 0, 0, 0)
            insets
        }

        // Requires the layout to contain a NavHostFragment with id nav_host_fragment; otherwise
        // the cast throws.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

        val navController = navHostFragment.navController

        // The graph is inflated by hand so its start destination can be changed before it is
        // attached with setGraph.
        val navGraph = navController.navInflater.inflate(R.navigation.gift_navigation)

        if (fromStickerStore == true)
            navGraph.setStartDestination(R.id.gift_premium_description_fragment)
        else
            navGraph.setStartDestination(R.id.gift_premium_fragment)


        // These become the start destination's arguments. Absent string or parcelable extras are
        // stored as null, and from_sticker_store defaults to false.
        val bundle = Bundle().apply {
            putString("user_uuid", intent.getStringExtra("user_uuid"))
            putParcelable("profile_data", intent.getParcelableExtra("profile_data"))
            putParcelable("sticker_gift", intent.getParcelableExtra("sticker_gift"))
            putBoolean("from_sticker_store", intent.getBooleanExtra("from_sticker_store", false))
            putString("gift_source", intent.getStringExtra("gift_source"))
        }

        navController.setGraph(navGraph, bundle)

    }

    /**
     * Runs before onCreate, so every resource this activity loads uses the adjusted configuration.
     */
    public override fun attachBaseContext(newBase: Context) = super.attachBaseContext(
        updateBaseContextLocale(newBase)
    )

    // Pins the font scale so the system text size does not affect this screen
    private fun updateBaseContextLocale(context: Context): Context {
        // Copies the configuration so the incoming context is not changed and all other settings,
        // such as locale and night mode, carry over.
        val config = Configuration(context.resources.configuration)
        config.fontScale = 1.0f
        return context.createConfigurationContext(config)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        /** { no-op }  */
    }
}
