/*
 * Starts the targeting flow for one post. newInstance puts the post id, image and username into
 * the intent. onCreate copies these into the start arguments of a navigation graph whose first
 * screen is the targeting fragment.
 */
package org.elvefen.targeting.view

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.navigation.fragment.NavHostFragment

import org.koin.core.component.KoinComponent
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

class TargetingActivity: BaseActivity(), KoinComponent {

    companion object{
        /**
         * A null postId is still put as an extra.
         */
        fun newInstance(context: Context, postImg: String?, username: String?, postId: Long?): Intent {
            return Intent(context, TargetingActivity::class.java).apply {
                putExtra("postId", postId)
                putExtra("post_image", postImg)
                putExtra("username", username)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_targeting)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragment_view) as NavHostFragment
        val navController = navHostFragment.navController
        val graph = navController.navInflater.inflate(R.navigation.targeting_navigation)
        // The start destination is set before setGraph, so `args` reach the targeting fragment.
        graph.setStartDestination(R.id.targeting_fragment)
        val args = Bundle().apply {
            // A missing or null post id becomes 0 here.
            putLong("postId", intent.getLongExtra("postId", 0))
            putString("post_image", intent.getStringExtra("post_image"))
            putString("username", intent.getStringExtra("username"))
        }
        navController.setGraph(graph, args)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
