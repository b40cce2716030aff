/*
 * Hosts the authentication flow as one Compose screen driven by AuthCoordinatorViewModel, which is
 * built from Koin-provided gateways plus device-derived values such as the initial country, a
 * passkey display name and, when re-registering, the stored phone number. The entry mode is read
 * from an intent extra, and later intents asking for a different mode are logged and ignored.
 * While the activity is started, it receives SMS Retriever results over EventBus and passes
 * six-character codes to the coordinator as OTP input. The UI calls back into the activity to
 * finish, open the main screen or start the SMS Retriever.
 */
package org.elvefen.authv2.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.java.KoinJavaComponent.get
import org.elvefen.authv2.data.AndroidDefaultCountryResolver
import org.elvefen.authv2.data.AndroidLocalBackupGateway
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthV2AccountFinalizer
import org.elvefen.authv2.data.AuthV2ProfileFinalizer
import org.elvefen.authv2.data.CloudBackupGateway
import org.elvefen.authv2.data.CountryCatalog
import org.elvefen.authv2.data.FederatedAuthenticationGateway
import org.elvefen.authv2.data.HttpOtpProviderCatalogGateway
import org.elvefen.authv2.data.LINK_OWNED_ICON_DOMAIN_SUFFIXES
import org.elvefen.authv2.data.LibPhoneNumberValidator
import org.elvefen.authv2.data.OtpAuthGateway
import org.elvefen.authv2.data.OtpVerificationGateway
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.data.trustedOtpProviderIconHosts
import org.elvefen.authv2.domain.AuthV2EntryMode
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.platform.PasskeyCapabilityProvider
import org.elvefen.request.api.AuthPublicApi
import org.elvefen.ui.compose.theme.LinkTheme
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.registration.ReceivedSmsEvent
import org.thoughtcrime.securesms.registration.SmsRetrieverReceiver

class AuthV2Activity : ComponentActivity() {
  companion object {
    private val TAG = Log.tag(AuthV2Activity::class.java)
    /**
     * Holds the enum constant's name, which authV2EntryMode turns back into an AuthV2EntryMode.
     */
    private const val EXTRA_ENTRY_MODE = "org.elvefen.authv2.extra.ENTRY_MODE"

    @JvmStatic
    fun newIntent(context: Context): Intent {
      return Intent(context, AuthV2Activity::class.java)
    }

    @JvmStatic
    fun newIntentForReRegistration(context: Context): Intent {
      return Intent(context, AuthV2Activity::class.java)
        .putExtra(EXTRA_ENTRY_MODE, AuthV2EntryMode.RE_REGISTRATION.name)
    }

    // Missing or unknown values fall back to a new registration.
    private fun Intent.authV2EntryMode(): AuthV2EntryMode {
      // valueOf throws for a string that is not a constant name, and runCatching turns that into
      // null so the elvis default applies.
      return getStringExtra(EXTRA_ENTRY_MODE)
        ?.let { value ->
          runCatching { AuthV2EntryMode.valueOf(value) }.getOrNull()
        }
        ?: AuthV2EntryMode.NEW_REGISTRATION
    }
  }

  private val smsRetrieverReceiver by lazy { SmsRetrieverReceiver(application) }
  /**
   * Lazy and read from the launching intent, so once it is first read, later setIntent calls do
   * not change it.
   */
  private val entryMode: AuthV2EntryMode by lazy { intent.authV2EntryMode() }
  private val phoneNumberPrefill: CountryCatalog.PhoneNumberPrefill? by lazy {
    // Null for a new registration, which makes the factory use the device country resolver and an
    // empty national number.
    if (entryMode == AuthV2EntryMode.RE_REGISTRATION) {
      CountryCatalog.fromE164(SignalStore.account().e164)
    } else {
      null
    }
  }
  private val passkeyCapabilityProvider by lazy { get<PasskeyCapabilityProvider>(PasskeyCapabilityProvider::class.java) }
  /**
   * The factory runs only when this owner has no stored view model, so the entry mode, prefill and
   * passkey support are captured once and survive configuration changes. The passkey name joins
   * the non-blank manufacturer and model with a space: "Acme" and "X1" give "Acme X1", and two
   * blank values give "Android".
   */
  private val coordinator: AuthCoordinatorViewModel by viewModels<AuthCoordinatorViewModel>(
    factoryProducer = {
      val api = get<AuthPublicApi>(AuthPublicApi::class.java)
      AuthCoordinatorViewModel.factory(
        providerCatalogGateway = HttpOtpProviderCatalogGateway(
          api = api,
          allowedIconHosts = trustedOtpProviderIconHosts(
            "https://img.messenger.example",
            "https://updates.messenger.example",
            "https://cdn-a.messenger.example",
            "https://cdn-b.messenger.example",
            "https://cdn-a.messenger.example",
            "https://static.messenger.example"
          ),
          allowedIconDomainSuffixes = LINK_OWNED_ICON_DOMAIN_SUFFIXES
        ),
        otpAuthGateway = get<OtpAuthGateway>(OtpAuthGateway::class.java),
        otpVerificationGateway = get<OtpVerificationGateway>(OtpVerificationGateway::class.java),
        passkeyGateway = get<PasskeyGateway>(PasskeyGateway::class.java),
        federatedAuthenticationGateway = get<FederatedAuthenticationGateway>(FederatedAuthenticationGateway::class.java),
        authMethodsRepository = get<AuthMethodsRepository>(AuthMethodsRepository::class.java),
        accountFinalizer = get<AuthV2AccountFinalizer>(AuthV2AccountFinalizer::class.java),
        profileFinalizer = get<AuthV2ProfileFinalizer>(AuthV2ProfileFinalizer::class.java),
        premiumPurchaseProcessor = get<PreAuthPremiumPurchaseProcessor>(PreAuthPremiumPurchaseProcessor::class.java),
        localBackupGateway = AndroidLocalBackupGateway(applicationContext),
        cloudBackupGateway = get<CloudBackupGateway>(CloudBackupGateway::class.java),
        phoneNumberValidator = LibPhoneNumberValidator,
        initialCountry = phoneNumberPrefill?.country ?: AndroidDefaultCountryResolver(applicationContext).resolve(),
        entryMode = entryMode,
        isPasskeySupported = passkeyCapabilityProvider.current().canUsePasskeys,
        passkeyDisplayName = listOf(Build.MANUFACTURER, Build.MODEL)
          .filter { it.isNotBlank() }
          .joinToString(" ")
          .ifBlank { "Android" },
        passkeyE164Hint = SignalStore.account().e164
          .takeIf { entryMode == AuthV2EntryMode.RE_REGISTRATION },
        initialNationalNumber = phoneNumberPrefill?.nationalNumber.orEmpty()
      )
    }
  )

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A non-null bundle means the activity is being recreated, so the coordinator is told before
    // the UI is composed again.
    if (savedInstanceState != null) {
      coordinator.onHostRecreated()
    }
    // Content then draws behind the system bars, and ConfigureAuthV2SystemBars sets their icon
    // contrast and navigation bar color to match.
    enableEdgeToEdge()

    setContent {
      LinkTheme {
        ConfigureAuthV2SystemBars()
        AuthV2Root(
          viewModel = coordinator,
          onFinish = ::finish,
          onOpenMain = ::openMain,
          onStartSmsRetriever = ::startSmsRetriever
        )
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Compares against the coordinator's state, which persists across recreation, rather than the
    // lazy entryMode field.
    val activeEntryMode = coordinator.state.value.entryMode
    val requestedEntryMode = intent.authV2EntryMode()
    if (requestedEntryMode == activeEntryMode) {
      // Replacing the intent makes the new intent's data the data that openMain forwards.
      setIntent(intent)
    } else {
      Log.w(TAG, "Ignoring conflicting Auth V2 entry mode: active=$activeEntryMode requested=$requestedEntryMode")
    }
  }

  @Composable
  private fun ConfigureAuthV2SystemBars() {
    val colors = authV2Colors()
    val darkSurface = LinkTheme.colors.isDark
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the bar styling follows theme
    // changes.
    SideEffect {
      val controller = WindowCompat.getInsetsController(window, view)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Light-appearance status bars use dark icons, so a dark surface sets this to false and
        // gets light icons.
        controller.isAppearanceLightStatusBars = !darkSurface
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Uses the same background color as the screen so the navigation bar blends in.
        window.navigationBarColor = colors.background.toArgb()
        controller.isAppearanceLightNavigationBars = !darkSurface
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Turns off the system scrim that would otherwise tint the navigation bar color set above.
        window.isNavigationBarContrastEnforced = false
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // The coordinator is notified before the SMS listeners are attached on each start.
    coordinator.onHostForeground()
    smsRetrieverReceiver.registerReceiver()
    // Registered after the receiver; onStop undoes the two in the reverse order.
    EventBus.getDefault().register(this)
  }

  override fun onStop() {
    // The guard skips unregister when this subscriber is not registered.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this)
    }
    smsRetrieverReceiver.unregisterReceiver()
    super.onStop()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onVerificationCodeReceived(event: ReceivedSmsEvent) {
    // Only codes exactly six characters long are forwarded; any other length is dropped without a
    // log entry.
    if (event.code.length == 6) {
      Log.i(TAG, "Received an OTP through SMS Retriever")
      coordinator.onIntent(AuthV2Intent.ChangeOtpCode(event.code))
    }
  }

  /**
   * Both the success and failure listeners call onSmsRetrieverPrepared, so the flow moves on
   * either way; after a failure the code must be typed by hand.
   */
  private fun startSmsRetriever() {
    SmsRetriever.getClient(this)
      .startSmsRetriever()
      .addOnSuccessListener {
        Log.i(TAG, "SMS Retriever started for Auth V2")
        coordinator.onSmsRetrieverPrepared()
      }
      .addOnFailureListener { failure ->
        Log.w(TAG, "Unable to start SMS Retriever for Auth V2; continuing with manual entry", failure)
        coordinator.onSmsRetrieverPrepared()
      }
  }

  private fun openMain() {
    // Forwards any data from the current intent to MainActivity with clear-top, then finishes so
    // Back does not return to this screen.
    startActivity(
      MainActivity.clearTop(this).setData(intent.data)
    )
    finish()
  }
}
