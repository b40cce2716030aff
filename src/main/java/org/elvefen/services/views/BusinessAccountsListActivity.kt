/*
 * Opens the business-accounts navigation graph and picks its start screen from the boolean "route"
 * intent extra, which reads as false when it is missing. True starts at the category screen; false
 * starts at the list fragment. The same value is passed to that start screen as its "route"
 * argument.
 */
package org.elvefen.services.views

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityBusinessAccountsListBinding

class BusinessAccountsListActivity : BaseActivity() {

    private lateinit var binding: ActivityBusinessAccountsListBinding
    private var route: Boolean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBusinessAccountsListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        route = intent.getBooleanExtra("route", false)

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val navGraph = navController.navInflater.inflate(R.navigation.business_accounts_list_navigation)

        if (route == true) {
            navGraph.setStartDestination(R.id.business_accounts_by_category)
        } else {
            navGraph.setStartDestination(R.id.business_accounts_list_fragment)
        }
        // The start destination has to be chosen before the graph is set, because setGraph
        // navigates to it straight away with these arguments.
        navController.setGraph(navGraph, bundleOf("route" to route))
    }
}
