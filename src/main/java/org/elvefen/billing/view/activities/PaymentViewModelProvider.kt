/*
 * Function object that resolves the activity's PaymentViewModel through Koin. Each call uses the
 * activity's ViewModelStore and Koin scope, takes the caller's creation extras or else the
 * activity defaults, and passes along the optional qualifier and parameters. Because the store is
 * used, repeated calls and configuration changes yield the same instance.
 */
package org.elvefen.billing.view.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.elvefen.payment.viewmodels.PaymentViewModel

class PaymentViewModelProvider(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier? = null,
    private val extrasProducer: (() -> CreationExtras)? = null,
    private val parameters: (() -> ParametersHolder)? = null
) : () -> PaymentViewModel {

    /**
     * Must not run before the activity is attached to its application, since its viewModelStore is
     * unavailable until then.
     */
    override fun invoke(): PaymentViewModel {
        val viewModelStore = activity.viewModelStore
        val extras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
        val scope = activity.getKoinScope()
        return resolveViewModel(
            PaymentViewModel::class,
            viewModelStore,
            extras = extras,
            qualifier = qualifier,
            scope = scope,
            parameters = parameters
        )
    }
}
