/*
 * Runs one checkout at a time, either a self purchase or a gift, and turns its session's state
 * into the PaymentCheckoutUiState exposed on uiState. The public configure entry points build a
 * draft from the current identity and provider policy, ask a coordinator for a session, and start
 * a coroutine that collects that session's state into publish. User actions set Processing, call
 * the session in a coroutine, then republish the session's current value. Every async step checks
 * that the captured checkout is still the same instance, so work for a replaced checkout is
 * dropped. A session reporting Redirected is swapped for a new Google Play checkout, and a
 * saved-state flag limits automatic store launches.
 */
package org.elvefen.payment.v2.ui

import android.app.Activity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.elvefen.payment.v2.catalog.GooglePlayFallbackCatalog
import org.elvefen.payment.v2.catalog.GooglePlayFallbackOffer
import org.elvefen.payment.v2.catalog.SubscriptionKind
import org.elvefen.payment.v2.data.PaymentIdentityProvider
import org.elvefen.payment.v2.domain.AndroidPaymentProviderPolicy
import org.elvefen.payment.v2.domain.PaymentFailureReason
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentProviderPolicy
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.domain.PaymentSource
import org.elvefen.payment.v2.domain.SelfPaymentCoordinator
import org.elvefen.payment.v2.domain.SelfPaymentDraft
import org.elvefen.payment.v2.domain.SelfPaymentSession
import org.elvefen.payment.v2.domain.SelfPaymentState
import org.elvefen.payment.v2.gift.GiftErrorKind
import org.elvefen.payment.v2.gift.GiftPaymentCoordinator
import org.elvefen.payment.v2.gift.GiftPaymentDraft
import org.elvefen.payment.v2.gift.GiftPaymentSession
import org.elvefen.payment.v2.gift.GiftPaymentState
import org.elvefen.payment.v2.gift.GiftProduct
import org.elvefen.payment.v2.gift.GiftSenderVisibility

/**
 * Defaults give a fresh empty SavedStateHandle, so the launch-consumed flag lasts only as long as
 * this instance unless the caller passes a real saved-state handle.
 */
class PaymentCheckoutViewModel(
    private val coordinator: SelfPaymentCoordinator,
    private val giftCoordinator: GiftPaymentCoordinator,
    private val identityProvider: PaymentIdentityProvider,
    private val providerPolicy: PaymentProviderPolicy = AndroidPaymentProviderPolicy,
    private val savedState: SavedStateHandle = SavedStateHandle(),
    internal val fallbackCatalog: GooglePlayFallbackCatalog = EmptyGooglePlayFallbackCatalog
) : ViewModel() {
    /**
     * Collector of the observed session's state; cancelled whenever the checkout is replaced or
     * cleared.
     */
    private var restoreJob: Job? = null
    /**
     * Tracks an in-flight Google Play fallback request; while it is active, further fallback
     * requests are ignored.
     */
    private var fallbackJob: Job? = null

    /**
     * Pairs a draft with the session the coordinator returned for it; data-class equality compares
     * both, and that equality is what lets repeated configuration with the same inputs return
     * early.
     */
    sealed interface ConfiguredCheckout {
        data class Self(
            val draft: SelfPaymentDraft,
            val session: SelfPaymentSession
        ) : ConfiguredCheckout

        data class Gift(
            val draft: GiftPaymentDraft,
            val session: GiftPaymentSession
        ) : ConfiguredCheckout
    }

    /**
     * The checkout being observed; after a redirect it is the Google Play replacement, so it can
     * differ from requestedCheckout.
     */
    internal var checkout: ConfiguredCheckout? = null
    /**
     * Set only while selectFallback is calling the session, so a Redirected published in that
     * window is treated as a user-chosen fallback and may launch the store automatically.
     */
    private var explicitFallbackSelection: ConfiguredCheckout? = null
    /**
     * Last checkout built from caller inputs; because it survives a redirect, re-sending the same
     * inputs keeps the redirected checkout instead of rebuilding the original.
     */
    private var requestedCheckout: ConfiguredCheckout? = null
    internal val mutableUiState = MutableStateFlow<PaymentCheckoutUiState>(PaymentCheckoutUiState.Legacy)
    /**
     * False until the collector coroutine actually starts; publish ignores every state while it is
     * false.
     */
    internal var observing = false
    /**
     * Set by begin; until then OTP prompts are shown as Ready so the user reviews the amount
     * first.
     */
    private var detailsAccepted = false
    /**
     * Needed for subscription products: without a known kind, a Closed self state never offers the
     * Google Play fallback.
     */
    internal var subscriptionKind: SubscriptionKind? = null
    /**
     * Stored in SavedStateHandle so it survives process recreation; a missing key reads as false,
     * meaning an automatic launch is still allowed.
     */
    private var automaticStoreLaunchConsumed: Boolean
        get() = savedState.get<Boolean>(AUTO_STORE_LAUNCH_CONSUMED) ?: false
        set(value) = savedState.set(AUTO_STORE_LAUNCH_CONSUMED, value)

    val uiState: StateFlow<PaymentCheckoutUiState> = mutableUiState.asStateFlow()
    /**
     * Follows the observed checkout, so after a redirect it reports GOOGLE_PLAY even though the
     * requested draft named another provider.
     */
    val provider: PaymentProvider? get() = when (val selected = checkout) {
        is ConfiguredCheckout.Self -> selected.draft.provider
        is ConfiguredCheckout.Gift -> selected.draft.provider
        null -> null
    }
    /**
     * True while the screen is still in the Legacy state or when the provider is TMCELL.
     */
    val requiresPriceReview: Boolean get() = uiState.value == PaymentCheckoutUiState.Legacy || provider == PaymentProvider.TMCELL

    /**
     * Failures clear all checkout state: no product gives Legacy, no identity gives
     * ACCOUNT_CHANGED, and no provider allowed for this product and phone gives TMCELL_REQUIRED.
     */
    fun configure(product: PaymentProduct?, rawSource: String?, rawSubscriptionKind: String? = null) {
        if (product == null) {
            clearCheckout(PaymentCheckoutUiState.Legacy)
            return
        }
        val identity = identityProvider.current()
        if (identity == null) {
            clearCheckout(PaymentCheckoutUiState.Recoverable(PaymentFailureReason.ACCOUNT_CHANGED))
            return
        }
        val requestedProvider = providerPolicy.providerFor(product, identity.phoneE164)
        if (requestedProvider == null) {
            clearCheckout(PaymentCheckoutUiState.Recoverable(PaymentFailureReason.TMCELL_REQUIRED))
            return
        }
        val draft = SelfPaymentDraft(
            product,
            requestedProvider,
            PaymentSource.normalize(rawSource),
            identity.accountId
        )
        // The coordinator is asked for a session before the equality check, and the new checkout
        // equals requestedCheckout only if both the draft and that session compare equal.
        val newCheckout = ConfiguredCheckout.Self(draft, coordinator.checkout(draft))
        if (newCheckout == requestedCheckout) return
        // A new request drops any pending fallback and the fallback marker, since they belonged to
        // the previous checkout.
        fallbackJob?.cancel()
        explicitFallbackSelection = null
        requestedCheckout = newCheckout
        // Matched against each kind's queryValue; a null or unknown raw value, such as "xyz",
        // leaves the kind null.
        subscriptionKind = SubscriptionKind.entries.firstOrNull {
            it.queryValue == rawSubscriptionKind
        }
        configure(newCheckout)
    }

    fun configureGift(
        product: GiftProduct,
        receiverUserId: Long,
        congratulationMessage: String?,
        senderVisibility: GiftSenderVisibility,
        giftStyleId: String?,
        rawSource: String?
    ) {
        val identity = identityProvider.current()
        if (identity == null) {
            clearCheckout(PaymentCheckoutUiState.Recoverable(PaymentFailureReason.ACCOUNT_CHANGED))
            return
        }
        // Any exception while building the draft, including from the provider lookup, ends in
        // InvalidConfiguration instead of propagating.
        val draft = runCatching {
            GiftPaymentDraft(
                product = product,
                receiverUserId = receiverUserId,
                congratulationMessage = congratulationMessage.orEmpty(),
                senderVisibility = senderVisibility,
                giftStyleId = giftStyleId,
                provider = providerPolicy.providerFor(identity.phoneE164),
                source = PaymentSource.normalize(rawSource),
                payerAccountId = identity.accountId
            )
        }.getOrElse {
            // Clears every checkout field, whichever kind was configured, and shows
            // InvalidConfiguration.
            configureInvalidSelfCheckout()
            return
        }
        val newCheckout = ConfiguredCheckout.Gift(draft, giftCoordinator.checkout(draft))
        if (newCheckout == requestedCheckout) return
        fallbackJob?.cancel()
        explicitFallbackSelection = null
        requestedCheckout = newCheckout
        // Gifts carry no subscription kind, so a leftover value from an earlier self checkout is
        // cleared.
        subscriptionKind = null
        configure(newCheckout)
    }

    /**
     * allowAutomaticLaunch is null for caller-driven configuration and set only when publish swaps
     * in a redirected checkout.
     */
    private fun configure(
        newCheckout: ConfiguredCheckout,
        allowAutomaticLaunch: Boolean? = null
    ) {
        // Equal or identical checkout: keep the running collector and current UI state.
        if (newCheckout == checkout) return
        restoreJob?.cancel()
        // Replacing an existing checkout re-arms the automatic launch; the very first
        // configuration keeps the saved flag, so a recreated screen does not relaunch the store.
        if (checkout != null) {
            automaticStoreLaunchConsumed = false
        }
        // A redirect overrides the rule above: true re-arms the launch, and false marks it
        // consumed so the replacement never launches the store by itself.
        if (allowAutomaticLaunch != null) {
            automaticStoreLaunchConsumed = !allowAutomaticLaunch
        }
        checkout = newCheckout
        // Reset before launching so publish ignores anything until the new collector runs; the UI
        // shows Processing until the first state arrives.
        observing = false
        detailsAccepted = false
        mutableUiState.value = PaymentCheckoutUiState.Processing
        restoreJob = viewModelScope.launch {
            observing = true
            when (newCheckout) {
                is ConfiguredCheckout.Self -> {
                    newCheckout.session.state.collect { publish(it, newCheckout) }
                }
                is ConfiguredCheckout.Gift -> {
                    newCheckout.session.state.collect { publish(it, newCheckout) }
                }
            }
        }
    }

    /**
     * Resets all in-memory checkout state and cancels both jobs, but leaves the saved
     * launch-consumed flag untouched.
     */
    private fun clearCheckout(state: PaymentCheckoutUiState) {
        restoreJob?.cancel()
        fallbackJob?.cancel()
        requestedCheckout = null
        subscriptionKind = null
        explicitFallbackSelection = null
        checkout = null
        observing = false
        detailsAccepted = false
        mutableUiState.value = state
    }

    fun configureInvalidSelfCheckout() {
        clearCheckout(PaymentCheckoutUiState.InvalidConfiguration)
    }

    fun onGooglePlayHostResumed(activity: Activity, canLaunch: () -> Boolean) {
        // Acts only for a Google Play checkout whose automatic launch is not yet consumed and
        // whose host allows launching. Ready starts the session first, and a later resume in
        // StoreReady then opens the store.
        if (provider != PaymentProvider.GOOGLE_PLAY || automaticStoreLaunchConsumed || !canLaunch()) return
        when (uiState.value) {
            is PaymentCheckoutUiState.Ready -> begin()
            is PaymentCheckoutUiState.StoreReady -> launchGooglePlay(activity, canLaunch)
            else -> Unit
        }
    }

    /**
     * Only valid from Ready; marks the details accepted so later OTP states are shown as they are.
     */
    fun begin() {
        val checkout = checkout ?: return
        if (mutableUiState.value !is PaymentCheckoutUiState.Ready) return
        detailsAccepted = true
        // Starting a Google Play checkout re-arms the automatic launch so the StoreReady that
        // follows can open the store on resume.
        if (provider == PaymentProvider.GOOGLE_PLAY) automaticStoreLaunchConsumed = false
        mutableUiState.value = PaymentCheckoutUiState.Processing
        viewModelScope.launch {
            // The checkout may have been replaced before this coroutine ran; the captured instance
            // is compared by identity.
            if (this@PaymentCheckoutViewModel.checkout !== checkout) return@launch
            when (checkout) {
                is ConfiguredCheckout.Self -> checkout.session.start()
                is ConfiguredCheckout.Gift -> checkout.session.start()
            }
            // Republishes the session's value after start so the UI leaves Processing even if the
            // collector already passed that state.
            publishCurrent(checkout)
        }
    }

    fun requestGooglePlayFallback() {
        val checkout = checkout ?: return
        val state = uiState.value
        // Fallback is offered only from a Closed state that allows Google Play, or again from the
        // options list.
        val canRequest = (state as? PaymentCheckoutUiState.Closed)?.canUseGooglePlay == true ||
            state is PaymentCheckoutUiState.GooglePlayOptions
        if (!canRequest || !canSwitch(checkout) || fallbackJob?.isActive == true) return
        mutableUiState.value = PaymentCheckoutUiState.Processing
        fallbackJob = viewModelScope.launch {
            // Rechecked inside the coroutine because the session or account may have changed since
            // the tap; the UI is restored only if this checkout is still current.
            if (!canSwitch(checkout)) {
                if (this@PaymentCheckoutViewModel.checkout === checkout) publishCurrent(checkout)
                return@launch
            }
            when (checkout) {
                is ConfiguredCheckout.Self -> {
                    // Only a TMCELL self checkout resolves a store product; any other provider
                    // simply republishes its state.
                    if (checkout.draft.provider != PaymentProvider.TMCELL) {
                        publishCurrent(checkout)
                        return@launch
                    }
                    val fallback = checkout.draft.product.resolveGooglePlayFallback(
                        fallbackCatalog,
                        subscriptionKind
                    )
                    // Resolved switches at once, Choose shows the offers to pick from, and Refresh
                    // or Unavailable falls back to the current state.
                    when (fallback) {
                        is GooglePlayFallbackResolution.Resolved -> selectFallback(
                            checkout,
                            fallback.offer.product
                        )
                        is GooglePlayFallbackResolution.Choose -> {
                            mutableUiState.value = PaymentCheckoutUiState.GooglePlayOptions(
                                fallback.offers
                            )
                        }
                        GooglePlayFallbackResolution.Refresh,
                        GooglePlayFallbackResolution.Unavailable -> publishCurrent(checkout)
                    }
                }
                is ConfiguredCheckout.Gift -> selectFallback(checkout, null)
            }
        }
    }

    fun selectGooglePlayOffer(offer: GooglePlayFallbackOffer) {
        // Only an offer from the list currently shown is accepted, and only while the self
        // checkout can still switch.
        val state = mutableUiState.value as? PaymentCheckoutUiState.GooglePlayOptions ?: return
        val checkout = checkout as? ConfiguredCheckout.Self ?: return
        if (offer !in state.offers || !canSwitch(checkout)) return
        mutableUiState.value = PaymentCheckoutUiState.Processing
        viewModelScope.launch { selectFallback(checkout, offer.product) }
    }

    internal suspend fun selectFallback(
        checkout: ConfiguredCheckout,
        fallback: PaymentProduct?
    ) {
        // When switching is no longer allowed, the current state is republished so the UI leaves
        // Processing.
        if (!canSwitch(checkout)) {
            if (this.checkout === checkout) publishCurrent(checkout)
            return
        }
        // Marks this checkout while the session switches, so a Redirected published meanwhile
        // passes allowAutomaticLaunch = true to configure; it is cleared once the call returns.
        explicitFallbackSelection = checkout
        when (checkout) {
            is ConfiguredCheckout.Self -> {
                // A self checkout with a null product calls nothing on the session and only
                // republishes.
                if (fallback != null) checkout.session.selectGooglePlayFallback(fallback)
            }
            is ConfiguredCheckout.Gift -> checkout.session.selectGooglePlayFallback()
        }
        if (this.checkout === checkout) publishCurrent(checkout)
        explicitFallbackSelection = null
    }

    /**
     * True only for the observed instance under the same account with a Closed state that allows
     * Google Play. A self checkout also needs the policy to name Google Play as the alternative
     * once the service is inactive; a gift needs a TMCELL provider.
     */
    internal fun canSwitch(checkout: ConfiguredCheckout): Boolean {
        if (this.checkout !== checkout || !isCurrentAccount(checkout)) return false
        return when (checkout) {
            is ConfiguredCheckout.Self -> {
                val state = checkout.session.state.value as? SelfPaymentState.Closed
                state?.canUseGooglePlay == true &&
                    providerPolicy.alternativeAfterServiceInactive(
                        checkout.draft.product,
                        checkout.draft.provider
                    ) == PaymentProvider.GOOGLE_PLAY
            }
            is ConfiguredCheckout.Gift -> {
                checkout.draft.provider == PaymentProvider.TMCELL &&
                    (checkout.session.state.value as? GiftPaymentState.Closed)?.canUseGooglePlay == true
            }
        }
    }

    /**
     * Only from StoreReady on a Google Play checkout; the flag is marked consumed first so a later
     * resume does not start a second launch.
     */
    fun launchGooglePlay(activity: Activity, canLaunch: () -> Boolean = { true }) {
        val checkout = checkout ?: return
        if (provider != PaymentProvider.GOOGLE_PLAY ||
            uiState.value !is PaymentCheckoutUiState.StoreReady ||
            !canLaunch()
        ) return
        automaticStoreLaunchConsumed = true
        mutableUiState.value = PaymentCheckoutUiState.Processing
        viewModelScope.launch {
            if (this@PaymentCheckoutViewModel.checkout !== checkout) return@launch
            try {
                // Passed to the session to be checked at launch time: still the same checkout, the
                // activity not finishing or destroyed, and the caller's own condition.
                val launchAllowed = {
                    this@PaymentCheckoutViewModel.checkout === checkout &&
                        !activity.isFinishing && !activity.isDestroyed && canLaunch()
                }
                when (checkout) {
                    is ConfiguredCheckout.Self -> checkout.session.launchGooglePlay(
                        activity,
                        launchAllowed
                    )
                    is ConfiguredCheckout.Gift -> checkout.session.launchGooglePlay(
                        activity,
                        launchAllowed
                    )
                }
            } finally {
                // Republishes even when the launch throws, so the UI does not stay in Processing.
                if (this@PaymentCheckoutViewModel.checkout === checkout) publishCurrent(checkout)
            }
        }
    }

    /**
     * Returns true once the request is sent, not when the code is accepted. It returns false
     * without side effects unless the prompt accepts codes and the code is exactly five ASCII
     * digits; "12a45" and "012345" are both refused.
     */
    fun submitOtp(code: String): Boolean {
        val state = mutableUiState.value as? PaymentCheckoutUiState.OtpRequired ?: return false
        if (!state.acceptsCode || code.length != 5 || !code.all { it in '0'..'9' }) return false
        val checkout = checkout ?: return false
        mutableUiState.value = PaymentCheckoutUiState.Processing
        viewModelScope.launch {
            if (this@PaymentCheckoutViewModel.checkout !== checkout) return@launch
            try {
                when (checkout) {
                    is ConfiguredCheckout.Self -> checkout.session.submitOtp(code)
                    is ConfiguredCheckout.Gift -> checkout.session.submitOtp(code)
                }
            } finally {
                // Runs even on failure; publish drops the result if the checkout was replaced
                // meanwhile.
                publishCurrent(checkout)
            }
        }
        return true
    }

    /**
     * Only from an OTP prompt; shows Processing until the session's state is republished.
     */
    fun resendOtp() {
        if (mutableUiState.value !is PaymentCheckoutUiState.OtpRequired) return
        val checkout = checkout ?: return
        mutableUiState.value = PaymentCheckoutUiState.Processing
        viewModelScope.launch {
            if (this@PaymentCheckoutViewModel.checkout !== checkout) return@launch
            try {
                when (checkout) {
                    is ConfiguredCheckout.Self -> checkout.session.resendOtp()
                    is ConfiguredCheckout.Gift -> checkout.session.resendOtp()
                }
            } finally {
                publishCurrent(checkout)
            }
        }
    }

    /**
     * Only self checkouts restart; no Processing is shown, and the new state arrives through the
     * collector.
     */
    fun restartExpiredSession(state: PaymentCheckoutUiState.SessionExpired) {
        val checkout = checkout as? ConfiguredCheckout.Self ?: return
        val checkpoint = state.checkpoint
        viewModelScope.launch {
            if (this@PaymentCheckoutViewModel.checkout === checkout) {
                checkout.session.restartExpiredSession(checkpoint)
            }
        }
    }

    /**
     * Only a Recoverable state that allows retry. Processing is shown only for Google Play, so
     * other providers keep the error on screen until the session publishes.
     */
    fun retry() {
        val checkout = checkout ?: return
        val state = uiState.value as? PaymentCheckoutUiState.Recoverable ?: return
        if (!state.canRetry) return
        if (provider == PaymentProvider.GOOGLE_PLAY) {
            automaticStoreLaunchConsumed = false
            mutableUiState.value = PaymentCheckoutUiState.Processing
        }
        viewModelScope.launch {
            if (this@PaymentCheckoutViewModel.checkout !== checkout) return@launch
            try {
                when (checkout) {
                    is ConfiguredCheckout.Self -> {
                        // A Recoverable state without a local id has no payment to retry, so the
                        // session is restored instead; any other state is retried.
                        when (val sessionState = checkout.session.state.value) {
                            is SelfPaymentState.Recoverable -> {
                                if (sessionState.localId == null) checkout.session.restore()
                                else checkout.session.retry()
                            }
                            else -> checkout.session.retry()
                        }
                    }
                    is ConfiguredCheckout.Gift -> {
                        when (checkout.session.state.value) {
                            is GiftPaymentState.Recoverable ->
                                if ((checkout.session.state.value as GiftPaymentState.Recoverable)
                                        .localId == null
                                ) checkout.session.restore()
                                else checkout.session.retry()
                            else -> checkout.session.retry()
                        }
                    }
                }
            } finally {
                publishCurrent(checkout)
            }
        }
    }

    /**
     * The UI changes only when the session publishes its next state through the collector.
     */
    fun dismissTerminal() {
        when (val checkout = checkout) {
            is ConfiguredCheckout.Self -> checkout.session.dismissTerminal()
            is ConfiguredCheckout.Gift -> checkout.session.dismissTerminal()
            null -> Unit
        }
    }

    /**
     * Pushes the session's current value through the same path as the collector, with all its
     * guards.
     */
    internal suspend fun publishCurrent(checkout: ConfiguredCheckout) = when (checkout) {
        is ConfiguredCheckout.Self -> publish(checkout.session.state.value, checkout)
        is ConfiguredCheckout.Gift -> publish(checkout.session.state.value, checkout)
    }

    internal suspend fun publish(
        selfState: SelfPaymentState,
        startedCheckout: ConfiguredCheckout.Self
    ) {
        // Drops states from a checkout that is not observed or was replaced; a changed account
        // overrides any session state.
        if (!observing || checkout !== startedCheckout) return
        if (!isCurrentAccount(startedCheckout)) {
            mutableUiState.value = PaymentCheckoutUiState.Recoverable(
                PaymentFailureReason.ACCOUNT_CHANGED
            )
            return
        }
        // A redirect is acted on only if it is still the session's value. The draft is rebuilt
        // with the redirected product and Google Play, and automatic launch is allowed only when
        // the redirect came from an explicit fallback selection.
        if (selfState is SelfPaymentState.Redirected && startedCheckout.session.state.value == selfState) {
            val draft = startedCheckout.draft.copy(
                product = selfState.product,
                provider = PaymentProvider.GOOGLE_PLAY
            )
            configure(
                ConfiguredCheckout.Self(draft, coordinator.checkout(draft)),
                allowAutomaticLaunch = explicitFallbackSelection === startedCheckout
            )
            return
        }
        // A state the session has already moved past is not shown, so stale values from either
        // publish path never overwrite a newer one.
        val state = selfState.toUiState(startedCheckout.draft.provider)
        if (startedCheckout.session.state.value == selfState) {
            mutableUiState.value = withPurchaseReview(state, startedCheckout.draft.provider)
        }
    }

    internal suspend fun publish(
        giftState: GiftPaymentState,
        startedCheckout: ConfiguredCheckout.Gift
    ) {
        if (!observing || checkout !== startedCheckout) return
        if (!isCurrentAccount(startedCheckout)) {
            mutableUiState.value = PaymentCheckoutUiState.Recoverable(
                PaymentFailureReason.ACCOUNT_CHANGED
            )
            return
        }
        if (giftState is GiftPaymentState.Redirected &&
            startedCheckout.session.state.value == giftState
        ) {
            // Unlike a self redirect, a gift keeps its product and changes only the provider.
            val draft = startedCheckout.draft.copy(provider = PaymentProvider.GOOGLE_PLAY)
            configure(
                ConfiguredCheckout.Gift(draft, giftCoordinator.checkout(draft)),
                allowAutomaticLaunch = explicitFallbackSelection === startedCheckout
            )
            return
        }
        val state = giftState.toUiState(startedCheckout.draft.provider)
        if (startedCheckout.session.state.value == giftState) {
            mutableUiState.value = withPurchaseReview(state, startedCheckout.draft.provider)
        }
    }

    private fun withPurchaseReview(
        state: PaymentCheckoutUiState,
        acceptedProvider: PaymentProvider
    ): PaymentCheckoutUiState {
        return if (detailsAccepted || state !is PaymentCheckoutUiState.OtpRequired) {
            state
        } else {
            // Until the details are accepted, an OTP prompt is shown as Ready with its amount.
            PaymentCheckoutUiState.Ready(
                provider = acceptedProvider,
                amount = state.amount
            )
        }
    }

    /**
     * With no identity, the current id is null and cannot match a payer id that is not null, so
     * the checkout counts as another account's.
     */
    private fun isCurrentAccount(checkout: ConfiguredCheckout): Boolean {
        val currentAccountId = identityProvider.current()?.accountId
        return when (checkout) {
            is ConfiguredCheckout.Self -> currentAccountId == checkout.draft.payerAccountId
            is ConfiguredCheckout.Gift -> currentAccountId == checkout.draft.payerAccountId
        }
    }

    private fun SelfPaymentState.toUiState(
        configuredProvider: PaymentProvider?
    ): PaymentCheckoutUiState = when (this) {
        // Idle becomes Ready for the configured provider, or Legacy when no provider is set.
        SelfPaymentState.Idle -> configuredProvider
            ?.let { PaymentCheckoutUiState.Ready(it) }
            ?: PaymentCheckoutUiState.Legacy
        is SelfPaymentState.Creating -> PaymentCheckoutUiState.Processing
        is SelfPaymentState.StoreReady -> PaymentCheckoutUiState.StoreReady(localizedPrice)
        is SelfPaymentState.AwaitingStore -> PaymentCheckoutUiState.Pending(false)
        is SelfPaymentState.OtpRequired -> PaymentCheckoutUiState.OtpRequired(
            amount, policy, resendAvailableAtEpochMillis, lastResult, sessionId
        )
        is SelfPaymentState.Pending -> PaymentCheckoutUiState.Pending(paid)
        is SelfPaymentState.Fulfilled -> PaymentCheckoutUiState.Fulfilled
        is SelfPaymentState.AlreadyOwned -> PaymentCheckoutUiState.AlreadyOwned
        is SelfPaymentState.SessionExpired -> PaymentCheckoutUiState.SessionExpired(this)
        is SelfPaymentState.Closed -> PaymentCheckoutUiState.Closed(
            result,
            canUseGooglePlay && (checkout as? ConfiguredCheckout.Self)?.let {
                // Closed offers Google Play only if the session allows it, the observed self
                // checkout can switch, and either the product is not a subscription or a
                // subscription kind is known. A subscription with no kind gives false.
                canSwitch(it) && (
                    it.draft.product.type != "subscription" ||
                        subscriptionKind != null
                )
            } == true
        )
        is SelfPaymentState.Redirected -> PaymentCheckoutUiState.Processing
        is SelfPaymentState.Recoverable -> PaymentCheckoutUiState.Recoverable(reason)
    }

    /**
     * Gift states pass canUseGooglePlay through unchanged, and OTP and Closed results come from
     * the gift error kind.
     */
    private fun GiftPaymentState.toUiState(
        configuredProvider: PaymentProvider?
    ): PaymentCheckoutUiState = when (this) {
        GiftPaymentState.Idle -> configuredProvider
            ?.let { PaymentCheckoutUiState.Ready(it) }
            ?: PaymentCheckoutUiState.Legacy
        is GiftPaymentState.Creating -> PaymentCheckoutUiState.Processing
        is GiftPaymentState.StoreReady -> PaymentCheckoutUiState.StoreReady(localizedPrice)
        is GiftPaymentState.AwaitingStore -> PaymentCheckoutUiState.Pending(false)
        is GiftPaymentState.OtpRequired -> PaymentCheckoutUiState.OtpRequired(
            amount = amount,
            policy = policy,
            resendAvailableAtEpochMillis = resendAvailableAtEpochMillis,
            lastResult = error.toPaymentResultKind()
        )
        is GiftPaymentState.Pending -> PaymentCheckoutUiState.Pending(paid)
        is GiftPaymentState.Delivered -> PaymentCheckoutUiState.Fulfilled
        is GiftPaymentState.AlreadyOwned -> PaymentCheckoutUiState.AlreadyOwned
        is GiftPaymentState.Closed -> PaymentCheckoutUiState.Closed(
            error.toPaymentResultKind(),
            canUseGooglePlay
        )
        is GiftPaymentState.Redirected -> PaymentCheckoutUiState.Processing
        is GiftPaymentState.Recoverable -> PaymentCheckoutUiState.Recoverable(reason)
    }

    private fun GiftErrorKind.toPaymentResultKind(): PaymentResultKind = when (this) {
        GiftErrorKind.OTP_INVALID -> PaymentResultKind.OTP_INVALID
        GiftErrorKind.OTP_EXPIRED -> PaymentResultKind.OTP_EXPIRED
        GiftErrorKind.OTP_EXHAUSTED -> PaymentResultKind.OTP_EXHAUSTED
        GiftErrorKind.INSUFFICIENT_FUNDS -> PaymentResultKind.INSUFFICIENT_FUNDS
        GiftErrorKind.PRODUCT_ALREADY_OWNED -> PaymentResultKind.PRODUCT_ALREADY_OWNED
        GiftErrorKind.PRODUCT_PURCHASE_PENDING -> PaymentResultKind.PRODUCT_PURCHASE_PENDING
        GiftErrorKind.IDEMPOTENCY_CONFLICT -> PaymentResultKind.IDEMPOTENCY_CONFLICT
        GiftErrorKind.PROVIDER_REJECTED -> PaymentResultKind.PROVIDER_REJECTED
        // Provider unavailability is shown as an inactive service, the case in which Closed states
        // can offer the Google Play fallback.
        GiftErrorKind.PROVIDER_UNAVAILABLE -> PaymentResultKind.SERVICE_INACTIVE
        // NONE and every request-validation or rejection kind listed here collapse into
        // INVALID_RESPONSE.
        GiftErrorKind.NONE,
        GiftErrorKind.INVALID_PRODUCT,
        GiftErrorKind.INVALID_STYLE,
        GiftErrorKind.INVALID_RECEIVER,
        GiftErrorKind.RECEIVER_UNAVAILABLE,
        GiftErrorKind.BLOCKED,
        GiftErrorKind.RATE_LIMITED,
        GiftErrorKind.INVALID_PROOF,
        GiftErrorKind.INVALID_RESPONSE -> PaymentResultKind.INVALID_RESPONSE
    }

    private companion object {
        /**
         * Key under which the launch-consumed flag is stored in the SavedStateHandle.
         */
        const val AUTO_STORE_LAUNCH_CONSUMED = "payment.google_play.launch_consumed"
    }
}
