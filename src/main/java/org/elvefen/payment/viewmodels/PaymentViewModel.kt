/*
 * Runs the payment flow: it fills OTP request objects for the current kind of purchase, sends them
 * through the repository and reports progress as a PaymentState on one StateFlow, while fetched
 * data goes into LiveData fields. Callers first set paymentType, productId and purchaseSource, or
 * call setSelectedOffer, then call sendOtp, optionally resendOtp, and finally confirmPaymentOtp.
 * Both steps read the same mutable fields, so changing them between the steps changes what is
 * confirmed. The sealed PaymentType decides both which request fields are written and which
 * repository call is made. fetchSubscriptions and fetchTransactions are separate loads that share
 * the same state stream.
 */
package org.elvefen.payment.viewmodels

import android.os.Parcelable
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import org.elvefen.payment.repository.PaymentRepository
import org.elvefen.request.models.Payment
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.request.models.PaymentOffer
import org.elvefen.request.models.PaymentOtpVerification
import org.elvefen.request.models.TransactionList
import org.elvefen.requestv2.ApiResult2

class PaymentViewModel(private var repository: PaymentRepository) : ViewModel() {

    /**
     * The only state stream for every operation here, so a later call overwrites the state left by
     * an earlier one; StateFlow does not emit a value equal to the current one.
     */
    private val _uiState = MutableStateFlow<PaymentState>(PaymentState.Idle)
    val uiState: StateFlow<PaymentState> = _uiState

    /**
     * Filled only by a successful sendOtp whose response data is non-null.
     */
    val paymentInfo = MutableLiveData<PaymentOtpVerification>()
    var subscriptions = MutableLiveData<Payment>()
    var transactions = MutableLiveData<TransactionList>()
    var selectedOffer: PaymentOffer? = null
    /**
     * Holds -1 until setSelectedOffer is called; nothing here resets it.
     */
    var selectedOfferPosition: Int = -1
    /**
     * When non-null, this wins over selectedOffer?.id as the product id in both sendOtp and
     * confirmPaymentOtp.
     */
    var productId: String? = null
    var purchaseSource: String? = null
    var paymentType: PaymentType = PaymentType.Buy

    @Suppress("DEPRECATION")
    private companion object {
        /**
         * Sent as productType for SuperLikeBuy in both the OTP request and the confirmation.
         */
        @Deprecated("Use PaymentType.SuperLikeBuy from the VIP feature instead.")
        const val SUPER_LIKE_PACK_PRODUCT_TYPE = "super-like-pack"
    }

    fun setSelectedOffer(offerDetails: PaymentOffer, position: Int) {
        selectedOffer = offerDetails
        selectedOfferPosition = position
    }

    /**
     * Puts the state back to Idle, so that a later state equal to the current one, such as
     * Success, is emitted again.
     */
    fun resetState() {
        _uiState.value = PaymentState.Idle
    }

    /**
     * A null payload on success gives Empty, not GetSubscriptions. On failure the optional onError
     * callback runs before the Error state is set.
     */
    fun fetchSubscriptions(type: String, onError: ((Exception) -> Unit)? = null) {
        viewModelScope.launch {
            _uiState.value = PaymentState.Loading

            when (val result = repository.fetchSubscriptions(type)) {
                is ApiResult2.Success -> {
                    result.data?.let {
                        subscriptions.value = it
                        _uiState.value = PaymentState.GetSubscriptions
                    } ?: run {
                        _uiState.value = PaymentState.Empty
                    }
                }

                is ApiResult2.Error -> {
                    onError?.invoke(result.exception)
                    _uiState.value = PaymentState.Error(result.exception)
                }
            }
        }
    }

    fun resendOtp() {
        viewModelScope.launch {
            // The state ends as ResentOtp or Error after the repository call returns.
            _uiState.value = PaymentState.ResentOtp

            _uiState.value = PaymentState.Loading

            when (val result = repository.resendOtpCode()) {
                is ApiResult2.Success ->
                    _uiState.value = PaymentState.ResentOtp

                is ApiResult2.Error ->
                    _uiState.value = PaymentState.Error(result.exception)

            }
        }
    }

    /**
     * Changes params in place and then sends that same object to the repository.
     */
    fun sendOtp(params: PaymentCreateOtp) {
        viewModelScope.launch {
            _uiState.value = PaymentState.Loading

            // Fallback: if productId is null and the selected offer has id "p1", the request
            // carries "p1". Branches below may overwrite this.
            params.productId = productId ?: selectedOffer?.id

            when (val type = paymentType) {
                PaymentType.Buy -> {
                    params.purchaseSource = purchaseSource
                    params.productType = "subscribe"
                }

                is PaymentType.Target -> {
                    // Uses the field directly, with no fallback, so the request carries null if
                    // productId was never set.
                    params.productId = productId
                    params.productType = "campaign"
                }

                is PaymentType.StickerGift -> {
                    params.productType = null
                    params.receiverUserId = type.receiverUserId
                    params.isAnonymous = type.isAnonymous
                    params.packId = type.packId
                    params.text = type.text
                }

                is PaymentType.StickerBuy -> {
                    params.productType = null
                    params.packId = type.packId
                }

                is PaymentType.OpenSingleGuest -> {
                    params.productType = null
                    // Guest and activity unlocks send no product id, even if one was resolved
                    // above.
                    params.productId = null
                    params.guestId = type.userId
                }

                is PaymentType.UnlockActivity -> {
                    params.productType = null
                    params.productId = null
                    params.activityId = type.activityId
                    params.activityType = type.activityType
                }

                is PaymentType.SuperLikeBuy -> {
                    params.productType = SUPER_LIKE_PACK_PRODUCT_TYPE
                    params.productId = type.productId
                }

                else -> {
                    // Reached by Gift among the shown subtypes. Only purchaseSource and
                    // productType are set here; the recipient and message are added only at
                    // confirmation.
                    params.purchaseSource = purchaseSource
                    params.productType = "subscribe-gift"
                }
            }

            // Picks the endpoint by type. SuperLikeBuy shares the Target endpoint, and Buy and
            // Gift fall through to sendOtpCode.
            val req = when (paymentType) {
                is PaymentType.Target -> {
                    repository.sendTargetOtpCode(params)
                }

                is PaymentType.StickerGift -> {
                    repository.sendStickerGiftOtpCode(params)
                }

                is PaymentType.StickerBuy -> {
                    repository.sendStickerBuyOtp(params)
                }

                is PaymentType.OpenSingleGuest -> {
                    repository.guestUnlockCreate(params)
                }

                is PaymentType.UnlockActivity -> {
                    repository.unlockActivityCreate(params)
                }

                is PaymentType.SuperLikeBuy -> {
                    repository.sendTargetOtpCode(params)
                }

                else -> {
                    repository.sendOtpCode(params)
                }
            }

            when (req) {
                is ApiResult2.Success -> {
                    // A success with no body gives Empty, and paymentInfo keeps its previous
                    // value.
                    req.data?.let {
                        paymentInfo.value = it
                        _uiState.value = PaymentState.SentOtp
                    } ?: run {
                        _uiState.value = PaymentState.Empty
                    }
                }

                is ApiResult2.Error -> {
                    Log.e("TAG", "sendOtp: ${req.exception.message}")
                    _uiState.value = PaymentState.Error(req.exception)
                }
            }
        }
    }

    fun confirmPaymentOtp(params: PaymentOtpVerification) {
        viewModelScope.launch {
            _uiState.value = PaymentState.Loading

            try {
                // Same product id fallback as in sendOtp. It is applied to the confirmation
                // object, which is separate from the one sent before.
                params.productId = productId ?: selectedOffer?.id

                val result = when (val type = paymentType) {
                    PaymentType.Buy -> {
                        params.productType = "subscribe"
                        repository.confirmPaymentOtpCode(params)
                    }

                    is PaymentType.Target -> {
                        params.productType = "campaign"
                        // As in sendOtp, Target ignores the selectedOffer fallback.
                        params.productId = productId
                        repository.confirmPaymentOtpCode(params)
                    }

                    is PaymentType.StickerGift -> {
                        params.productType = null
                        params.receiverUserId = type.receiverUserId
                        params.text = type.text
                        // StickerGift confirmation passes the recipient and text but not packId or
                        // isAnonymous, which were sent only with the OTP request.
                        repository.confirmStickerGift(params)
                    }

                    is PaymentType.StickerBuy -> {
                        params.productType = null
                        repository.confirmStickerBuy(params)
                    }

                    is PaymentType.OpenSingleGuest -> {
                        params.productType = null
                        params.guestId = type.userId
                        repository.guestUnlockConfirm(params)
                    }

                    is PaymentType.UnlockActivity -> {
                        params.productType = null
                        params.activityId = type.activityId
                        params.activityType = type.activityType
                        repository.unlockActivityConfirm(params)
                    }

                    is PaymentType.SuperLikeBuy -> {
                        params.productType = SUPER_LIKE_PACK_PRODUCT_TYPE
                        params.productId = type.productId
                        repository.confirmPaymentOtpCode(params)
                    }

                    else -> {
                        params.productType = "subscribe-gift"
                        // Among the shown subtypes only Gift reaches this branch. The safe casts
                        // give null for any other subtype, so its recipient, text and anonymity
                        // flag would be sent empty.
                        params.receiverUserId = (type as? PaymentType.Gift)?.userId
                        params.text = (type as? PaymentType.Gift)?.text
                        params.anonymous = (type as? PaymentType.Gift)?.isAnonymous
                        repository.confirmGiftPaymentOtpCode(params)
                    }
                }

                when (result) {
                    is ApiResult2.Success -> {
                        // Only the message string decides the outcome: "success" gives Success,
                        // "pending" gives Wait, and any other message or a null body gives Empty.
                        when (result.data?.message) {
                            "success" -> _uiState.value = PaymentState.Success

                            "pending" -> _uiState.value = PaymentState.Wait

                            else -> _uiState.value = PaymentState.Empty

                        }
                    }

                    is ApiResult2.Error ->
                        _uiState.value = PaymentState.Error(result.exception)

                }
            } catch (e: Exception) {
                // Exceptions thrown while building params or calling the repository become an
                // Error state instead of ending the coroutine unhandled.
                _uiState.value = PaymentState.Error(e)
            }
        }
    }

    fun fetchTransactions() {
        viewModelScope.launch {
            _uiState.value = PaymentState.Loading

            try {
                when (val result = repository.fetchTransactions()) {
                    is ApiResult2.Error ->
                        _uiState.value = PaymentState.Error(result.exception)

                    is ApiResult2.Success -> {
                        // A null payload is stored as is, and the state still becomes Success.
                        transactions.value = result.data
                        _uiState.value = PaymentState.Success
                    }
                }
            } catch (e: Exception) {
                _uiState.value = PaymentState.Error(e)
            }
        }
    }

    /**
     * Parcelable, so an instance can be written to a Parcel, for example inside a Bundle, and
     * restored as the same subtype.
     */
    @Parcelize
    sealed class PaymentType : Parcelable {
        @Parcelize
        object Buy : PaymentType()

        @Parcelize
        data class Target(val productId: String?) : PaymentType()

        /**
         * giftStyleId and productId are not read by this view model. userId, text and isAnonymous
         * feed only the confirmation.
         */
        @Parcelize
        data class Gift(
            val userId: Long,
            val productId: String,
            val text: String?,
            val isAnonymous: Boolean? = null,
            val giftStyleId: String = "premium_default"
        ) : PaymentType()

        @Parcelize
        data class StickerBuy(
            val packId: Int
        ) : PaymentType()

        @Parcelize
        data class StickerGift(
            val receiverUserId: Long,
            val packId: Int,
            val text: String? = null,
            val isAnonymous: Boolean? = null
        ) : PaymentType()

        /**
         * userId becomes guestId in both the create and the confirm request.
         */
        @Parcelize
        data class OpenSingleGuest(val userId: Int) : PaymentType()

        @Parcelize
        data class UnlockActivity(
            val activityType: String,
            val activityId: String
        ) : PaymentType()

        /**
         * Its productId replaces the resolved product id in both steps, so productId and
         * selectedOffer have no effect for this type.
         */
        @Parcelize
        data class SuperLikeBuy(val productId: String) : PaymentType()
    }
}
