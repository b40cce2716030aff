package org.thoughtcrime.securesms.components.settings.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.business.viewmodels.BusinessViewModel
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

/**
 * Hosts the app-settings navigation graph (stands in for the missing host class). It opens at the
 * business account settings unless the intent names another start: the settings page of the
 * main screen ([home]), the campaigns list ([advertisement]) or the payment history
 * ([transactions]). The business screens of the graph share this activity's [viewModel].
 */
class AppSettingsActivity : BaseActivity() {

  val viewModel: BusinessViewModel by viewModel<BusinessViewModel>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_app_settings_business)

    val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    val navController = navHostFragment.navController
    val graph = navController.navInflater.inflate(R.navigation.app_settings)
    when (intent.getStringExtra(START_LOCATION)) {
      HOME -> graph.setStartDestination(R.id.app_settings_home)
      ADVERTISEMENT -> graph.setStartDestination(R.id.advertisement)
      TRANSACTIONS -> graph.setStartDestination(R.id.transactions)
    }
    navController.setGraph(graph, intent.extras)
  }

  companion object {
    private const val START_LOCATION = "app.settings.start.location"
    private const val HOME = "home"
    private const val ADVERTISEMENT = "advertisement"
    private const val TRANSACTIONS = "transactions"

    @JvmStatic
    fun home(context: Context): Intent = getIntentForStartLocation(context, HOME)

    @JvmStatic
    fun advertisement(context: Context): Intent = getIntentForStartLocation(context, ADVERTISEMENT)

    @JvmStatic
    fun transactions(context: Context): Intent = getIntentForStartLocation(context, TRANSACTIONS)

    private fun getIntentForStartLocation(context: Context, startLocation: String): Intent =
      Intent(context, AppSettingsActivity::class.java).putExtra(START_LOCATION, startLocation)
  }
}
