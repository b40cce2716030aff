/*
 * Sets up the notifications screen. It inflates the layout, hides the action bar in favour of the
 * layout's toolbar, whose navigation icon acts as back, and links a two-page view pager to the tab
 * strip.
 */
package org.elvefen.notifications.views.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayoutMediator
import org.elvefen.notifications.adapters.NotificationTabAdapter
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityNotificationsBinding

/** The notifications screen: the All and System tabs. */
class NotificationsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // The page count of 2 must match the tab titles below: position 1 is System and every
        // other position is All.
        binding.viewpager.adapter = NotificationTabAdapter(supportFragmentManager, lifecycle, 2)
        TabLayoutMediator(binding.tabs, binding.viewpager) { tab, position ->
            tab.setText(if (position == 1) R.string.notifications_tab_system else R.string.notifications_tab_all)
        }.attach()
    }
}
