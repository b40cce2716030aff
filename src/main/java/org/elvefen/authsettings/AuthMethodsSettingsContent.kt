/*
 * Renders the sign-in method settings as Compose screens driven by one AuthMethodsSettingsState
 * and a set of callbacks. The top-level content starts loading once, hosts a navigation graph with
 * four routes and shows operation errors in a dialog. Every screen wraps its body in
 * AuthSettingsPage for the header and scrolling. Three of the four screens gate that body behind
 * AuthMethodsLoaded, which picks between the content, a retry card and a spinner. Rows, cards and
 * icons share one palette from authSettingsColors, rebuilt from the theme's dark flag on each
 * call, and error values map to strings through messageRes.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import org.elvefen.authv2.data.AuthMethodPasskey
import org.elvefen.authv2.data.FederatedIdentity
import org.elvefen.ui.compose.theme.LinkTheme
import org.thoughtcrime.securesms.R
import java.text.DateFormat
import java.util.Date

/*
 * Sign-in method settings: a hub with the passkeys and the Google account, the passkey list and
 * detail, and the Google account screen (routes of AuthMethodsRoute).
 */

/**
 * The content of AuthMethodsSettingsActivity. Loading starts once; a failed load shows a retry;
 * an error of an operation is shown in a dialog until dismissed.
 */
@Composable
fun AuthMethodsSettingsContent(
  state: AuthMethodsSettingsState,
  onStart: () -> Unit,
  onRefresh: () -> Unit,
  onBack: () -> Unit,
  onAddPasskey: () -> Unit,
  onDeletePasskey: (ByteArray) -> Unit,
  onLinkGoogle: () -> Unit,
  onUnlinkGoogle: () -> Unit,
  onDismissError: () -> Unit,
) {
  // The colors are read once here for the page background and the error dialog.
  val colors = authSettingsColors()
  // The Unit key runs onStart when this content enters composition, not again on recomposition.
  LaunchedEffect(Unit) { onStart() }
  // The hub is the start destination, and the screens move between routes through this controller.
  val navController = rememberNavController()
  Box(
    Modifier
      .fillMaxSize()
      .background(colors.page)
  ) {
    // The graph builder is rebuilt with the current state on each recomposition of this content.
    NavHost(
      navController = navController,
      startDestination = AuthMethodsRoute.HUB,
      builder = AuthMethodsNavGraphLambda(
        state,
        onBack,
        onRefresh,
        navController,
        onAddPasskey,
        onDeletePasskey,
        onLinkGoogle,
        onUnlinkGoogle,
      ),
    )
  }
  // The dialog is drawn over whichever route is showing. Both the OK button and an outside dismiss
  // call onDismissError, and the dialog stays until the state's error becomes null.
  state.error?.let { error ->
    AlertDialog(
      onDismissRequest = onDismissError,
      containerColor = colors.dialog,
      text = { Text(stringResource(error.messageRes()), color = colors.textPrimary) },
      confirmButton = {
        TextButton(onClick = onDismissError) { Text(stringResource(android.R.string.ok), color = colors.primary) }
      },
    )
  }
}

/**
 * Declares the four routes on the given builder. Only the passkey detail route takes an argument,
 * a string named credentialId.
 */
internal fun buildAuthMethodsNavGraph(
  state: AuthMethodsSettingsState,
  onFinish: () -> Unit,
  onRetry: () -> Unit,
  navController: NavHostController,
  onAddPasskey: () -> Unit,
  onDeletePasskey: (ByteArray) -> Unit,
  onConnectGoogle: () -> Unit,
  onDisconnectGoogle: () -> Unit,
  builder: NavGraphBuilder,
) {
  // The hub gets the entry, the state, the finish and retry callbacks and the controller for
  // moving on to the other routes.
  builder.composable(AuthMethodsRoute.HUB) { entry ->
    AuthMethodsSettingsHubEntry(entry, state, onFinish, onRetry, navController)
  }
  // The passkeys list route gets the add callback but not the delete one.
  builder.composable(AuthMethodsRoute.PASSKEYS) { entry ->
    AuthMethodsSettingsPasskeysEntry(entry, state, navController, onRetry, onAddPasskey)
  }
  // The route pattern must carry a credentialId placeholder, since the argument is declared as a
  // string here.
  builder.composable(
    AuthMethodsRoute.PASSKEY_DETAIL,
    arguments = listOf(navArgument("credentialId") { type = NavType.StringType }),
  ) { entry ->
    AuthMethodsSettingsPasskeyDetailEntry(entry, state, navController, onDeletePasskey)
  }
  // Here the content lambda comes ready-made from AuthMethodsSettingsGoogleRoute, unlike the other
  // routes, which build an inline lambda.
  builder.composable(
    AuthMethodsRoute.GOOGLE,
    content = AuthMethodsSettingsGoogleRoute(state, navController, onRetry, onConnectGoogle, onDisconnectGoogle),
  )
}

/**
 * The hub's back action is onFinish rather than a navigation pop, and its single card is shown
 * only once the methods are loaded.
 */
@Composable
internal fun AuthMethodsHubScreen(
  state: AuthMethodsSettingsState,
  onFinish: () -> Unit,
  onRetry: () -> Unit,
  onPasskeys: () -> Unit,
  onGoogle: () -> Unit,
) {
  // The title comes from a string resource.
  AuthSettingsPage(title = stringResource(R.string.auth_methods_title), onBack = onFinish) {
    // While nothing is loaded yet, AuthMethodsLoaded shows a spinner or a retry card in place of
    // the hub card.
    AuthMethodsLoaded(state, onRetry) {
      // The rows that lead to the passkeys and Google screens come from
      // AuthMethodsHubScreenContent.
      AuthSettingsCard { AuthMethodsHubScreenContent(state, onPasskeys, onGoogle) }
    }
  }
}

/**
 * Lists the passkeys in one card behind the same loading gate as the hub.
 */
@Composable
internal fun PasskeysScreen(
  state: AuthMethodsSettingsState,
  onBack: () -> Unit,
  onRetry: () -> Unit,
  onAdd: () -> Unit,
  onOpen: (AuthMethodPasskey) -> Unit,
) {
  // Back here calls onBack, not the finish callback the hub uses.
  AuthSettingsPage(title = stringResource(R.string.auth_methods_passkeys), onBack = onBack) {
    AuthMethodsLoaded(state, onRetry) {
      // AuthSettingsCard takes PasskeysCard's result directly as its column content.
      AuthSettingsCard(PasskeysCard(state, onAdd, onOpen))
    }
  }
}

/**
 * This screen is not gated by AuthMethodsLoaded, so the given passkey is shown even while the
 * state is loading.
 */
@Composable
internal fun PasskeyDetailScreen(
  state: AuthMethodsSettingsState,
  passkey: AuthMethodPasskey,
  onBack: () -> Unit,
  onDelete: () -> Unit,
) {
  // The page title is the passkey's own display name rather than a string resource.
  AuthSettingsPage(title = passkey.displayName, onBack = onBack) {
    AuthSettingsCard(PasskeyDetailRows(passkey))
    // The 16 dp spacer separates the details card from the delete card.
    Spacer(Modifier.height(16.dp))
    // PasskeyDeleteAction receives the state, so the delete card can reflect an operation in
    // progress.
    AuthSettingsCard(PasskeyDeleteAction(state, onDelete))
  }
}

/**
 * Shows either a connect action or the linked account's details with a disconnect action, and
 * confirms a disconnect in a dialog before calling onUnlinkGoogle.
 */
@Composable
internal fun GoogleIdentityScreen(
  state: AuthMethodsSettingsState,
  identity: FederatedIdentity?,
  onBack: () -> Unit,
  onRetry: () -> Unit,
  onLinkGoogle: () -> Unit,
  onUnlinkGoogle: () -> Unit,
) {
  // These colors serve both the page and the confirmation dialog below it.
  val colors = authSettingsColors()
  // The dialog flag lives only in this composition via remember, so it resets when the screen
  // leaves composition.
  val showUnlink = remember { mutableStateOf(false) }
  // The page title is the Google string resource.
  AuthSettingsPage(title = stringResource(R.string.auth_methods_google), onBack = onBack) {
    // Both branches below appear only once the methods have loaded.
    AuthMethodsLoaded(state, onRetry) {
      // A null identity means no account is linked, so the screen offers to connect one.
      if (identity == null) {
        // The connect action sits alone in its own card.
        AuthSettingsCard {
          // The spinner shows only during a link operation. The row is disabled during any busy
          // state, so a second tap cannot start another operation.
          ActionRow(
            title = stringResource(R.string.auth_methods_connect_google),
            color = colors.primary,
            loading = state.operation == AuthMethodsOperation.LINK_GOOGLE,
            enabled = !state.isBusy,
            onClick = onLinkGoogle,
          )
        }
      } else {
        // The first card shows the date the identity was connected.
        AuthSettingsCard(GoogleConnectedDateRow(identity))
        // The 16 dp spacer separates the two cards.
        Spacer(Modifier.height(16.dp))
        // The disconnect card is given the flag, and that is how it opens the confirmation dialog.
        AuthSettingsCard(GoogleDisconnectAction(state, showUnlink))
      }
    }
  }
  // The dialog sits outside AuthSettingsPage, so it overlays the whole screen.
  if (showUnlink.value) {
    // Confirming clears the flag before calling onUnlinkGoogle. Cancel and an outside tap only
    // clear it.
    AlertDialog(
      onDismissRequest = { showUnlink.value = false },
      containerColor = colors.dialog,
      title = { Text(stringResource(R.string.auth_methods_disconnect_google_title), color = colors.textPrimary) },
      text = { Text(stringResource(R.string.auth_methods_disconnect_google_message), color = colors.textSecondary) },
      confirmButton = {
        TextButton(
          onClick = {
            showUnlink.value = false
            onUnlinkGoogle()
          },
          content = ConfirmDialogButtonText(stringResource(R.string.auth_methods_disconnect), destructive = true, colors = colors),
        )
      },
      dismissButton = {
        TextButton(onClick = { showUnlink.value = false }) { Text(stringResource(android.R.string.cancel), color = colors.primary) }
      },
    )
  }
}

/**
 * The whole row is the click target.
 */
@Composable
internal fun SettingsRow(icon: AuthMethodIcon, title: String, summary: String, onClick: () -> Unit) {
  // Title and summary use the primary and secondary text colors.
  val colors = authSettingsColors()
  // The clickable modifier comes before the padding, so the padded area also responds to taps.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon sits at the start of the row.
    MethodIcon(icon)
    // A 14 dp gap separates the icon from the text.
    Spacer(Modifier.width(14.dp))
    // The weight gives the text column all the remaining width, which pushes the chevron to the
    // end edge.
    Column(Modifier.weight(1f)) {
      // The title is 16 sp, above a 13 sp summary.
      Text(title, color = colors.textPrimary, fontSize = 16.sp)
      // The summary uses the secondary text color.
      Text(summary, color = colors.textSecondary, fontSize = 13.sp)
    }
    // The chevron has no content description because the row's text already says where it leads.
    Icon(painterResource(R.drawable.ic_chevron_end_24), contentDescription = null, tint = colors.chevron)
  }
}

/**
 * Same layout as SettingsRow, with the passkey icon and the creation time as the subtitle.
 */
@Composable
internal fun PasskeyRow(passkey: AuthMethodPasskey, onClick: () -> Unit) {
  // The same palette as SettingsRow.
  val colors = authSettingsColors()
  // The whole padded row is the click target.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon is always the passkey one, whatever the passkey.
    MethodIcon(AuthMethodIcon.PASSKEY)
    // A 14 dp gap separates the icon from the text.
    Spacer(Modifier.width(14.dp))
    // The weight lets the text fill the space up to the chevron.
    Column(Modifier.weight(1f)) {
      // The title is the passkey's display name.
      Text(passkey.displayName, color = colors.textPrimary, fontSize = 16.sp)
      // For example, createdAtEpochMillis 0 prints the start of 1970 in the device's time zone and
      // locale.
      Text(formatDate(passkey.createdAtEpochMillis), color = colors.textSecondary, fontSize = 13.sp)
    }
    // The chevron is decorative and has no content description.
    Icon(painterResource(R.drawable.ic_chevron_end_24), contentDescription = null, tint = colors.chevron)
  }
}

/**
 * The add-passkey label, in the primary color, through ActionRow.
 */
@Composable
internal fun AddPasskeyRow(loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
  // Loading and enabled are passed through unchanged.
  ActionRow(
    title = stringResource(R.string.auth_methods_add_passkey),
    color = authSettingsColors().primary,
    loading = loading,
    enabled = enabled,
    onClick = onClick,
  )
}

/**
 * Loading and enabled are independent. A disabled row ignores taps and draws its text at half
 * alpha, and a loading row adds a small spinner after the title.
 */
@Composable
internal fun ActionRow(title: String, color: Color, loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
  // The vertical padding is 16 dp here, against 14 dp for the navigation rows.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(enabled = enabled, onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weighted title takes the free width, so the spinner lands at the end edge.
    Text(title, color = if (enabled) color else color.copy(alpha = 0.5f), fontSize = 16.sp, modifier = Modifier.weight(1f))
    // The spinner shows only while loading.
    if (loading) {
      // The spinner keeps the row's full-alpha color even when the row is disabled.
      CircularProgressIndicator(modifier = Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
    }
  }
}

/**
 * A label and value pair on one line, not clickable.
 */
@Composable
internal fun DetailRow(label: String, value: String) {
  // The label takes the secondary color and the value the primary color.
  val colors = authSettingsColors()
  // SpaceBetween pushes the label to the start edge and the value to the end edge.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 14.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    // The label is 15 sp, like the value.
    Text(label, color = colors.textSecondary, fontSize = 15.sp)
    // The spacer keeps at least 16 dp between label and value when both are long.
    Spacer(Modifier.width(16.dp))
    // The value is in the primary text color.
    Text(value, color = colors.textPrimary, fontSize = 15.sp)
  }
}

@Composable
internal fun CardDivider() {
  // The 16 dp start inset leaves the divider short of the card's leading edge.
  HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = authSettingsColors().divider)
}

/** A date and time in the device's medium format. */
internal fun formatDate(epochMillis: Long): String {
  // A new formatter is made on every call, so the date uses the device's current locale and
  // default time zone.
  return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochMillis))
}

/**
 * Read-only, this reads the theme from composition without creating state. Callers call it on
 * every use rather than passing the palette down.
 */
@Composable
@ReadOnlyComposable
internal fun authSettingsColors(): AuthSettingsColors {
  // Every dark or light choice below follows the theme's isDark flag.
  val theme = LinkTheme.colors
  // The same flag is also passed on in the result as isDark.
  val dark = theme.isDark
  // The primary color is reused for passkey and, with reduced alpha, for passkeyTint.
  val primary = Color(if (dark) 0xFF2B86FF else 0xFF1976FF)
  // Success keeps the same color in both modes, and danger is taken from the theme rather than set
  // here.
  return AuthSettingsColors(
    page = if (dark) Color(0xFF0B0E14) else Color(0xFFF2F2F7),
    card = if (dark) Color(0xFF181C24) else Color.White,
    dialog = if (dark) Color(0xFF181C24) else Color.White,
    primary = primary,
    textPrimary = Color(if (dark) 0xFFEEF2F8 else 0xFF0A0A0A),
    textSecondary = Color(if (dark) 0xFF9BA5B7 else 0xFF6B6B70),
    textTertiary = if (dark) Color(0xFF798394) else Color(0xFF8E8E93),
    divider = Color(if (dark) 0x14FFFFFF else 0x140F2750),
    chevron = Color(if (dark) 0xFF5B6577 else 0xFFC7C7CC),
    passkey = primary,
    passkeyTint = primary.copy(alpha = if (dark) 0.14f else 0.08f),
    googleOutline = Color(if (dark) 0x1AFFFFFF else 0x1F0F2750),
    success = Color(0xFF1E8E3E),
    successTint = Color(0xFF1E8E3E).copy(alpha = 0.12f),
    danger = theme.danger,
    skeleton = Color(if (dark) 0xFF1E2531 else 0xFFEDEDF0),
    isDark = dark,
  )
}

/**
 * Lays out the back button and title above a column that scrolls, with 16 dp padding around the
 * caller's content.
 */
@Composable
private fun AuthSettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
  // The page background comes from the palette.
  val colors = authSettingsColors()
  // The status bar padding keeps the header below the status bar.
  Column(
    Modifier
      .fillMaxSize()
      .background(colors.page)
      .statusBarsPadding()
  ) {
    // The header row does not scroll with the content.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) {
      // The back button calls onBack.
      IconButton(onClick = onBack) {
        // The arrow carries the back string as its description for accessibility.
        Icon(painterResource(R.drawable.ic_arrow_left_24), contentDescription = stringResource(R.string.global_back), tint = colors.textPrimary)
      }
      // The title is 20 sp, semi-bold.
      Text(title, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
    // The caller's content goes into this scrolling column.
    Column(
      Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
      content = content,
    )
  }
}

/** The methods once loaded; before that a spinner, and after a failed first load a retry. */
@Composable
private fun AuthMethodsLoaded(state: AuthMethodsSettingsState, onRetry: () -> Unit, content: @Composable () -> Unit) {
  // Error text and the retry button use the secondary and primary colors.
  val colors = authSettingsColors()
  // The order matters: loaded methods win even when a later load has set loadError.
  when {
    // Once the methods have loaded, the content always shows.
    state.hasLoadedMethods -> content()
    // An error card appears only when nothing has loaded yet and no load is running. Pressing
    // retry while a load runs turns the card back into a spinner.
    state.loadError != null && !state.isLoading -> AuthSettingsCard {
      Text(
        stringResource(state.loadError.messageRes()),
        color = colors.textSecondary,
        modifier = Modifier.padding(16.dp),
      )
      // The retry button's label comes from AuthMethodsUnavailableRetryText.
      TextButton(onClick = onRetry, modifier = Modifier.padding(horizontal = 8.dp), content = AuthMethodsUnavailableRetryText(colors))
    }
    else -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
      // Everything else shows the spinner, including the first frame before onStart has begun a
      // load.
      CircularProgressIndicator(color = colors.primary)
    }
  }
}

/**
 * A full-width column on the card color with 16 dp rounded corners. Its children supply their own
 * padding.
 */
@Composable
private fun AuthSettingsCard(content: @Composable ColumnScope.() -> Unit) {
  // The background is clipped to the rounded shape.
  Column(
    Modifier
      .fillMaxWidth()
      .background(authSettingsColors().card, RoundedCornerShape(16.dp)),
    content = content,
  )
}

/**
 * A 36 dp circle holding the method's icon.
 */
@Composable
private fun MethodIcon(icon: AuthMethodIcon) {
  // The circle and icon colors come from the palette.
  val colors = authSettingsColors()
  // Passkeys get a tinted circle, and Google gets the plain card color.
  Box(
    Modifier
      .size(36.dp)
      .background(if (icon == AuthMethodIcon.PASSKEY) colors.passkeyTint else colors.card, CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    // The when covers both icon values.
    when (icon) {
      // The passkey glyph is tinted with the passkey color.
      AuthMethodIcon.PASSKEY -> Icon(painterResource(R.drawable.ic_auth_passkey_24), contentDescription = null, tint = colors.passkey)
      // Color.Unspecified leaves the logo in its own colors instead of tinting it.
      AuthMethodIcon.GOOGLE -> Icon(painterResource(R.drawable.google_logo), contentDescription = null, tint = Color.Unspecified)
    }
  }
}

/**
 * The when has no else branch, so a new error value does not compile until it is mapped here.
 */
private fun AuthMethodsUiError.messageRes(): Int = when (this) {
  // Network.
  AuthMethodsUiError.NETWORK -> R.string.auth_methods_error_network
  // Authentication required.
  AuthMethodsUiError.AUTHENTICATION_REQUIRED -> R.string.auth_methods_error_authentication_required
  // Recent authentication expired.
  AuthMethodsUiError.RECENT_AUTH_EXPIRED -> R.string.auth_methods_error_recent_auth
  // Google conflict.
  AuthMethodsUiError.GOOGLE_CONFLICT -> R.string.auth_methods_error_google_conflict
  // Last sign-in method.
  AuthMethodsUiError.LAST_SIGN_IN_METHOD -> R.string.auth_methods_error_last_method
  // Passkey limit.
  AuthMethodsUiError.PASSKEY_LIMIT -> R.string.auth_methods_error_passkey_limit
  // Credential unavailable.
  AuthMethodsUiError.CREDENTIAL_UNAVAILABLE -> R.string.auth_methods_error_credential_unavailable
  // Delivery unknown.
  AuthMethodsUiError.DELIVERY_UNKNOWN -> R.string.auth_methods_error_delivery_unknown
  // Rate limited.
  AuthMethodsUiError.RATE_LIMITED -> R.string.auth_methods_error_rate_limited
  // Server.
  AuthMethodsUiError.SERVER -> R.string.auth_methods_error_server
}
