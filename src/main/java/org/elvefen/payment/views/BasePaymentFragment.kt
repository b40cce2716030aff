/*
 * Base fragment that shares activity-scoped payment and profile view models and finds the checkout
 * view model through the nearest enclosing PaymentBottomSheet, which decides the payment flow.
 */
package org.elvefen.payment.views

import androidx.fragment.app.Fragment
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.v2.ui.PaymentCheckoutUiState
import org.elvefen.payment.v2.ui.PaymentCheckoutViewModel
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel

open class BasePaymentFragment : Fragment() {
    val paymentViewModel: PaymentViewModel by activityViewModel()
    val myProfileViewModel: MyProfileViewModel by activityViewModel()

    // Nearest enclosing PaymentBottomSheet among the parent fragments, if any.
    val paymentBottomSheet: PaymentBottomSheet?
        get() = generateSequence(parentFragment) { it.parentFragment }
            .filterIsInstance<PaymentBottomSheet>()
            .firstOrNull()

    val checkoutViewModel: PaymentCheckoutViewModel?
        get() = paymentBottomSheet?.checkoutViewModel

    /**
     * With no enclosing sheet or no state, the chain yields null, and null is not Legacy, so this
     * returns true.
     */
    val usesPaymentsV2: Boolean
        get() = checkoutViewModel?.uiState?.value !is PaymentCheckoutUiState.Legacy
}
