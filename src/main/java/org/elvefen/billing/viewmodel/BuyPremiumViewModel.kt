package org.elvefen.billing.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.ModelState
import org.elvefen.base.StateStatus
import org.elvefen.billing.repository.BillingRepository
import org.elvefen.request.models.ErrorData
import org.elvefen.request.models.Subscriptions
import org.elvefen.request.models.SuccessResponse
import org.elvefen.subscription.repository.SubscriptionRepository

/**
 * Backs the Premium screens of BuyPremiumActivity: the Google Play plans and the one picked, the
 * outcome of a store purchase, and the current subscription with its cancellation.
 */
class BuyPremiumViewModel(
    private val repository: BillingRepository,
    private val subscriptionRepository: SubscriptionRepository,
) : ViewModel() {

    /** 1 buys Premium for oneself; any other value gifts it. */
    var productType: Int = 1
        private set

    /** Set once the success animation has started, so a recreated view does not run it again. */
    var animating: Boolean = false

    private val _products = MutableLiveData<List<ProductDetails>>()
    val products: LiveData<List<ProductDetails>> get() = _products

    private val _selectedIndex = MutableLiveData(0)
    val selectedIndex: LiveData<Int> get() = _selectedIndex

    private val _state = MutableLiveData<ModelState<Unit>>()
    val state: LiveData<ModelState<Unit>> get() = _state

    private val _subscriptionSettings = MutableLiveData<Subscriptions?>()
    val subscriptionSettings: LiveData<Subscriptions?> get() = _subscriptionSettings

    private val _subCancelResult = MutableLiveData<SuccessResponse?>()
    val subCancelResult: LiveData<SuccessResponse?> get() = _subCancelResult

    init {
        // Success only follows the backend's confirmation of a store purchase.
        subscriptionRepository.setOnPurchasePending { _state.postValue(ModelState(StateStatus.Loading)) }
        subscriptionRepository.setOnPurchaseCompleted { _state.postValue(ModelState(StateStatus.Success)) }
        subscriptionRepository.setOnPurchaseFailed { code, message ->
            _state.postValue(ModelState(StateStatus.Error, error = ErrorData(message, code)))
        }
    }

    /** Loads the plans again whenever the screen is opened for buying or for a gift. */
    fun setProductType(type: Int, userId: Int) {
        productType = type
        subscriptionRepository.getSubscriptionDetails { _products.postValue(it) }
    }

    fun selectProduct(position: Int) {
        if (position in _products.value.orEmpty().indices) _selectedIndex.value = position
    }

    // A failed request leaves null, which the screen ignores.
    fun fetchSubscriptionSettings() {
        viewModelScope.launch(Dispatchers.IO) {
            _subscriptionSettings.postValue(runCatching { repository.fetchSubsSettings(PREMIUM) }.getOrNull())
        }
    }

    // A failed request posts null, which brings the cancel button back.
    fun cancelSubscription() {
        viewModelScope.launch(Dispatchers.IO) {
            _subCancelResult.postValue(runCatching { repository.cancelSubscription() }.getOrNull())
        }
    }

    private companion object {
        const val PREMIUM = "premium"
    }
}
