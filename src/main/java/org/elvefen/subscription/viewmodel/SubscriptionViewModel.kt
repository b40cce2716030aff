/*
 * Builds a SubscriptionRepository at construction and turns its purchase callbacks into LiveData
 * that a screen can observe. Pending, completed and failed purchases each post a PurchaseState,
 * and a failure also posts its code and message. fetchSubscriptionDetails posts whatever product
 * list the repository hands back. Callers pick a product through selectedProductDetails and an
 * offer through setSelectedOffer before calling launchPurchaseFlow, which otherwise does nothing.
 */
package org.elvefen.subscription.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.ProductDetails
import org.elvefen.request.api.SocialV2Api
import org.elvefen.subscription.repository.SubscriptionRepository

class SubscriptionViewModel(
    private val context: Context,
    private val api: SocialV2Api
) : ViewModel() {

    private val _subscriptionDetails = MutableLiveData<List<ProductDetails>>()
    var selectedProductDetails: ProductDetails? = null
    var selectedOffer: ProductDetails.SubscriptionOfferDetails? = null

    private val _purchaseState = MutableLiveData<PurchaseState>()

    private val _purchaseError = MutableLiveData<Pair<Int, String>>()

    private var repository: SubscriptionRepository? = null

    init {
        repository =
            SubscriptionRepository(context, api).apply {
                setOnPurchasePending {
                    // postValue may be called from any thread and delivers on the main thread, so
                    // several quick posts can reach observers as only the last one.
                    _purchaseState.postValue(PurchaseState.Pending)
                }
            }

        repository?.setOnPurchaseCompleted {
            _purchaseState.postValue(PurchaseState.Completed)
        }

        repository?.setOnPurchaseFailed { error, errorMessage ->
            _purchaseState.postValue(PurchaseState.Error)
            // The code and message travel on a separate LiveData, so purchaseState alone carries
            // no failure details.
            _purchaseError.postValue(Pair(error, errorMessage))
        }
    }

    val subscriptionDetails: LiveData<List<ProductDetails>> get() = _subscriptionDetails
    val purchaseState: LiveData<PurchaseState> get() = _purchaseState

    val purchaseError: LiveData<Pair<Int, String>> get() = _purchaseError

    /**
     * Stays -1 until an offer position is recorded.
     */
    var selectedOfferPosition: Int = -1

    fun setSelectedOffer(offerDetails: ProductDetails.SubscriptionOfferDetails?, position: Int) {
        selectedOffer = offerDetails
        selectedOfferPosition = position
    }

    fun fetchSubscriptionDetails() {
        // Does nothing when repository is null; the list arrives through the callback, not a
        // return value.
        repository?.getSubscriptionDetails { products ->
            _subscriptionDetails.postValue(products)
        }
    }

    fun launchPurchaseFlow(activity: Activity, userId: String) {
        // If no product or offer is selected or the user id is empty, no purchase starts and no
        // state is posted.
        if (selectedProductDetails != null &&
            selectedOffer != null && userId.isNotEmpty()) {
            repository?.launchPurchaseFlow(
                activity,
                selectedProductDetails!!,
                selectedOffer!!,
                userId
            )
        }
    }
}
