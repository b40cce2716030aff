/*
 * Builds the Compose screens, sheets and buttons of the sign-in flow, plus small helpers that turn
 * AuthV2State into labels, flags and lock checks. Screens read the catalog, permission, Google,
 * passkey, OTP and premium fields of AuthV2State and only read them. User actions go out either as
 * plain callbacks or as AuthV2Intent values through onIntent. PhoneProviderAction,
 * phoneDeliveryHint, ProviderSelectionSheet and isPhoneEntryLocked read the same providerCatalog
 * and status fields, so a new status or catalog case has to be handled consistently across them.
 * Local state is limited to the picker's search query and ProviderIcon's per-URL load-failure
 * flag.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.elvefen.authv2.domain.PermissionDecision
import org.thoughtcrime.securesms.R
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import org.elvefen.authv2.domain.CountrySelection
import org.elvefen.authv2.domain.OtpProviderOption
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.elvefen.authv2.data.CountrySearchIndex
import org.elvefen.authv2.domain.AuthGoogleStatus
import androidx.compose.foundation.layout.Column
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.ui.compose.theme.LinkTheme
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import org.elvefen.authv2.domain.OtpProviderKind
import org.elvefen.authv2.domain.OtpProviderCatalogState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.OtpRequestStatus
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus
import java.util.Locale

/**
 * Draws the 22dp status marker at the left of a permission card, with one look per decision: an
 * outlined ring before the request, a spinner while it runs, and a filled circle with a check or a
 * cross once answered.
 */
@Composable
private fun PermissionStatus(decision: PermissionDecision) {
  val colors = authV2Colors()
  when (decision) {
    PermissionDecision.NOT_REQUESTED ->
      Box(
        modifier = Modifier
          .size(22.dp)
          .border(1.5.dp, colors.pendingOutline, CircleShape)
      )

    PermissionDecision.REQUESTING ->
      Box(
        modifier = Modifier.size(22.dp),
        contentAlignment = Alignment.Center
      ) {
        // The 18dp spinner sits centered in a 22dp box, so the marker keeps the same footprint as
        // the other states and the card text does not shift while the request runs.
        CircularProgressIndicator(
          modifier = Modifier.size(18.dp),
          strokeWidth = 2.dp,
          color = colors.primary
        )
      }

    PermissionDecision.GRANTED ->
      StatusCircle(
        color = colors.primary,
        iconRes = R.drawable.ic_check_24_white
      )

    PermissionDecision.DENIED ->
      StatusCircle(
        color = colors.danger,
        iconRes = R.drawable.ic_close_14
      )
  }
}

/**
 * Filled 22dp circle with a 13dp white icon in the middle; the granted and denied markers differ
 * only in the fill color and drawable passed in.
 */
@Composable
private fun StatusCircle(color: Color, iconRes: Int) {
  Box(
    modifier = Modifier
      .size(22.dp)
      .background(color = color, shape = CircleShape),
    contentAlignment = Alignment.Center
  ) {
    Icon(
      painter = painterResource(iconRes),
      contentDescription = null,
      modifier = Modifier.size(13.dp),
      tint = Color.White
    )
  }
}

/**
 * First sign-in screen: the bobbing logo and title are centered in the body, and the footer holds
 * the legal agreement, the Continue button and a tinted pill for transfer. It keeps no state
 * beyond the logo animation, and both actions go straight to the callbacks.
 */
@Composable
fun WelcomeScreen(
    onContinue: () -> Unit,
    onTransfer: () -> Unit
) {
    val colors = authV2Colors()
    val density = LocalDensity.current

    // The logo gently bobs up and down while the welcome screen is shown.
    val heroOffset by rememberInfiniteTransition(label = "auth-welcome-logo").animateFloat(
        initialValue = 0f,
        targetValue = -6f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "auth-welcome-logo-offset"
    )

    AuthAdaptiveScreen(
        bodyPadding = PaddingValues(horizontal = 24.dp, vertical = 24.dp),
        footerPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        bodyVerticalArrangement = Arrangement.Center,
        footer = {
            AuthLegalAgreement()
            Spacer(modifier = Modifier.height(14.dp))
            AuthPrimaryButton(text = stringResource(R.string.auth_v2_continue), onClick = onContinue)
            Spacer(modifier = Modifier.height(8.dp))
            Surface(
                onClick = onTransfer,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(100.dp),
                color = colors.primary.copy(alpha = 0.11f)
            ) {
                // The transfer pill is a Surface with onClick rather than a Button; its tint is
                // the primary color at 0.11 alpha, and this Box centers the label in the 54dp
                // height.
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.auth_v2_transfer),
                        color = colors.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    ) {
        // heroOffset runs from 0 to -6 and back, 2000 ms each way. It is in dp, so it is converted
        // to pixels with the current density before use as translationY, and the negative value
        // lifts the logo. Reading it inside the graphicsLayer block keeps the per-frame change in
        // the layer step instead of recomposing the screen.
        Image(
            painter = painterResource(R.drawable.ic_link_logo_small),
            contentDescription = null,
            modifier = Modifier
                .size(88.dp)
                .graphicsLayer { translationY = with(density) { heroOffset.dp.toPx() } }
        )
        Spacer(modifier = Modifier.height(40.dp))
        Text(
            text = stringResource(R.string.auth_v2_welcome_title),
            color = colors.textPrimary,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 33.sp
        )
    }
}

/**
 * Horizontal "or" separator: both 1dp lines carry weight 1f, so they split the width left over by
 * the padded label equally and keep the label centered.
 */
@Composable
internal fun AuthMethodDivider() {
    val colors = authV2Colors()

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(colors.divider)
        )
        Text(
            text = stringResource(R.string.auth_v2_or),
            modifier = Modifier.padding(horizontal = 14.dp),
            color = colors.textSecondary,
            fontSize = 13.sp
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(colors.divider)
        )
    }
}

/**
 * One 56dp country entry. The background comes before clickable and the horizontal padding, so the
 * selection highlight and the touch area span the full row width. The name takes weight 1f and
 * pushes the calling code and the optional check to the end.
 */
@Composable
internal fun CountryRow(
  country: CountrySelection,
  selected: Boolean,
  onSelect: (CountrySelection) -> Unit
) {
  val colors = authV2Colors()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(56.dp)
      .background(if (selected) colors.selectedRow else Color.Transparent)
      .clickable { onSelect(country) }
      .padding(horizontal = 24.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // countryFlag turns the region code into a flag emoji, or into a globe for codes it cannot
    // map.
    Text(countryFlag(country.regionCode), fontSize = 21.sp)
    Spacer(modifier = Modifier.size(14.dp))
    Text(
      text = country.displayName,
      color = colors.textPrimary,
      fontSize = 16.sp,
      modifier = Modifier.weight(1f)
    )
    // The plus sign is added here, so a callingCode of 44 reads "+44".
    Text(
      text = "+${country.callingCode}",
      color = colors.textSecondary,
      fontSize = 14.sp
    )
    if (selected) {
      Spacer(modifier = Modifier.size(12.dp))
      Icon(
        painter = painterResource(R.drawable.ic_check_24_white),
        contentDescription = null,
        tint = colors.primary,
        modifier = Modifier.size(18.dp)
      )
    }
  }
}

/**
 * Pill-shaped provider row for the selection sheet. The colors come from the option's own
 * backgroundColor and textColor strings through parseProviderColor, with the theme primary and
 * white passed as the defaults. The title is followed by the provider icon, tinted with the same
 * text color.
 */
@Composable
private fun ProviderButton(
  option: OtpProviderOption,
  onClick: (String) -> Unit
) {
  val colors = authV2Colors()
  val background = parseProviderColor(option.backgroundColor, colors.primary)
  val textColor = parseProviderColor(option.textColor, Color.White)
  // The click reports only option.id, not the whole option.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(background, RoundedCornerShape(100.dp))
      .clickable { onClick(option.id) }
      .padding(horizontal = 18.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = option.title,
      color = textColor,
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.size(10.dp))
    ProviderIcon(option, textColor)
  }
}

// Country picker list: frequent countries while the query is blank, then the grouped results.
private fun LazyListScope.countryPickerItems(
  frequentCountries: List<CountrySelection>,
  groupedFiltered: Map<String, List<CountrySelection>>,
  queryState: MutableState<String>,
  selectedRegionCode: String,
  onCountrySelected: (CountrySelection) -> Unit
) {
  // The frequent block appears only while the query is blank, meaning empty or whitespace; once
  // any text is typed, only the grouped results remain.
  if (queryState.value.isBlank()) {
    item(key = "frequent-header") { CountryGroupHeader(item = "Frequent") }
    // Keys carry a "frequent-" prefix because the same country can also appear in its letter group
    // below, and keys must be unique across the whole lazy list.
    items(
      frequentCountries,
      key = { "frequent-${it.regionCode}" }
    ) { country ->
      CountryRow(
        country = country,
        selected = country.regionCode.equals(selectedRegionCode, ignoreCase = true),
        onSelect = onCountrySelected
      )
    }
  }

  // Groups appear in the map's iteration order, each as a header item keyed by its letter and
  // followed by its countries.
  groupedFiltered.forEach { (letter, countries) ->
    item(key = "header-$letter") {
      CountryGroupHeader(item = letter)
    }
    // Selection here ignores case, so a selectedRegionCode of "de" marks the "DE" row.
    items(
      countries,
      key = { "country-${it.regionCode}" }
    ) { country ->
      CountryRow(
        country = country,
        selected = country.regionCode.equals(selectedRegionCode, ignoreCase = true),
        onSelect = onCountrySelected
      )
    }
  }
}

/**
 * Section label in the primary color, padded to line up with the 24dp horizontal padding of
 * CountryRow.
 */
@Composable
private fun CountryGroupHeader(item: String) {
  val colors = authV2Colors()
  Text(
    text = item,
    color = colors.primary,
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 24.dp, vertical = 10.dp)
  )
}

// Region codes picked out of the country list for the frequent-countries section.
private val FREQUENT_COUNTRY_CODES = listOf("RU", "TR", "UZ", "TM", "BY", "KZ")

/**
 * Full-screen country list with a search bar as its header. The query is the only local state:
 * each edit reruns the search, regroups the matches by first letter and yields a new list builder,
 * while the index and the frequent list are rebuilt only when countries changes. Choosing a row
 * hands the country to onSelect, and going back calls onBack.
 */
@Composable
fun CountryPickerScreen(
  countries: List<CountrySelection>,
  selectedRegionCode: String,
  onBack: () -> Unit,
  onSelect: (CountrySelection) -> Unit
) {
  var query by remember { mutableStateOf("") }
  // The index is remembered per countries list, so it is built once for that list and reused
  // across keystrokes.
  val searchIndex = remember(countries) { CountrySearchIndex(countries) }
  val uniqueMatches = remember(searchIndex, query) { searchIndex.search(query) }
  val frequentCountries = remember(countries) {
    // Looks up each code in FREQUENT_COUNTRY_CODES order with an exact, case-sensitive match.
    // Codes missing from countries are dropped, so the block can hold fewer than six rows or none
    // at all.
    FREQUENT_COUNTRY_CODES.mapNotNull { code -> countries.firstOrNull { it.regionCode == code } }
  }
  // groupBy keeps the order in which the search returned the matches, both for the letters and
  // within each letter. A name starting with "b" files under "B", and an empty name files under
  // the empty string.
  val grouped = remember(uniqueMatches) {
    uniqueMatches.groupBy { country ->
      country.displayName.firstOrNull()?.uppercaseChar()?.toString().orEmpty()
    }
  }
  val contentPadding = PaddingValues(bottom = 12.dp)
  val topBar: @Composable () -> Unit = {
    SearchCountryBar(
      query = query,
      onQueryChange = { query = it },
      onBack = onBack
    )
  }
  // The builder is remembered on the selection, the frequent list, onSelect and the grouped
  // matches. Since grouped already changes with the query, typing still produces a new builder.
  // query is read through its state delegate when the builder runs, so the blank check sees the
  // current text.
  val content = remember<LazyListScope.() -> Unit>(selectedRegionCode, frequentCountries, onSelect, grouped) {
    {
      if (query.isBlank()) {
        // With an empty frequent list, the header and the trailing spacer are skipped as well.
        if (frequentCountries.isNotEmpty()) {
          item(key = "header:frequent") {
            Text(
              text = stringResource(R.string.auth_v2_frequent_countries),
              modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
              color = authV2Colors().textHint,
              fontSize = 13.sp
            )
          }
          // top and bottom tell CountryPickerRow which row opens the block and which closes it; a
          // block with one country gets both set to true.
          itemsIndexed(frequentCountries, key = { _, item -> "frequent:${item.regionCode}" }) { index, country ->
            CountryPickerRow(
              country = country,
              selected = country.regionCode == selectedRegionCode,
              onClick = { onSelect(country) },
              top = index == 0,
              bottom = index == frequentCountries.lastIndex
            )
          }
          item(key = "spacer:frequent") { Spacer(Modifier.height(16.dp)) }
        }
      }

      grouped.forEach { (letter, group) ->
        item(key = "header:$letter") {
          Text(
            text = letter,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = authV2Colors().textHint,
            fontSize = 13.sp
          )
        }
        // Group rows are keyed by the bare region code, while frequent rows use the "frequent:"
        // prefix, so a country shown in both places still has unique keys. Selection here compares
        // region codes exactly, case included.
        itemsIndexed(group, key = { _, item -> item.regionCode }) { index, country ->
          CountryPickerRow(
            country = country,
            selected = country.regionCode == selectedRegionCode,
            onClick = { onSelect(country) },
            top = index == 0,
            bottom = index == group.lastIndex
          )
        }
      }
    }
  }

  AuthAdaptiveLazyScreen(
    contentPadding = contentPadding,
    header = topBar,
    content = content
  )
}

/**
 * Full-width Google button. busy covers AWAITING_SYSTEM_UI and SUBMITTING. While busy, the button
 * is disabled whatever enabled says and shows a spinner in place of the logo. The disabled colors
 * keep the same container, so only the content color dims.
 */
@Composable
fun GoogleAuthenticationButton(
  status: AuthGoogleStatus,
  enabled: Boolean,
  mode: GoogleAuthenticationButtonMode,
  onClick: () -> Unit
) {
  val colors = authV2Colors()
  val busy = status in setOf(AuthGoogleStatus.AWAITING_SYSTEM_UI, AuthGoogleStatus.SUBMITTING)
  Button(
    onClick = onClick,
    modifier = Modifier
      .fillMaxWidth()
      .height(54.dp),
    enabled = enabled && !busy,
    shape = RoundedCornerShape(100.dp),
    colors = ButtonDefaults.buttonColors(
      containerColor = colors.googleContainer,
      contentColor = colors.textPrimary,
      disabledContainerColor = colors.googleContainer,
      disabledContentColor = colors.textSecondary
    ),
    border = BorderStroke(1.dp, colors.googleOutline),
    contentPadding = PaddingValues(horizontal = 20.dp)
  ) {
    if (busy) {
      CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = colors.primary,
        strokeWidth = 2.dp
      )
    } else {
      Image(
        painter = painterResource(R.drawable.google_logo),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
      )
    }
    Spacer(Modifier.width(12.dp))
    // The label is chosen in this order: LINK and busy gives link_progress; LINK alone gives
    // link_action; busy alone gives google_progress; anything else gives google_continue. For
    // example, a mode other than LINK while SUBMITTING shows google_progress.
    Text(
      text = stringResource(
        when {
          mode == GoogleAuthenticationButtonMode.LINK && busy -> R.string.auth_v2_google_link_progress
          mode == GoogleAuthenticationButtonMode.LINK -> R.string.auth_v2_google_link_action
          busy -> R.string.auth_v2_google_progress
          else -> R.string.auth_v2_google_continue
        }
      ),
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold
    )
  }
}

// Card for one permission row; outlined in the danger color when the permission was denied.
@Composable
private fun PermissionCard(
    icon: Int,
    iconTint: Color,
    title: String,
    subtitle: String,
    decision: PermissionDecision,
) {
    val colors = authV2Colors()
    // isDark only matters for denied cards: a denied card in a dark theme gets a 3dp shadow, and
    // every other combination gets 1dp.
    val isDark = LinkTheme.colors.isDark
    val denied = decision == PermissionDecision.DENIED
    val cardShape = RoundedCornerShape(18.dp)
    // The danger border is added through the modifier with the same 18dp shape, while the
    // Surface's own border stays null, so the outline follows the rounded corners.
    Surface(
        modifier = Modifier.fillMaxWidth()
            .then(if (denied) Modifier.border(1.dp, colors.danger, cardShape) else Modifier),
        shape = cardShape,
        color = colors.elevatedContainer,
        tonalElevation = 0.dp,
        shadowElevation = if (isDark) { if (denied) 3.dp else 1.dp } else 1.dp,
        border = null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 17.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row runs status marker, then a 34dp icon box, then a text column that takes the
            // remaining width.
            PermissionStatus(decision)
            Spacer(Modifier.size(13.dp))
            Box(modifier = Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
            }
            Spacer(Modifier.size(13.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = colors.textSecondary, fontSize = 13.sp, lineHeight = 17.sp)
            }
        }
    }
}

/**
 * Permission step showing the notification and contacts cards from AuthV2State, plus Continue.
 * requesting is true while either permission is REQUESTING, and Continue stays disabled until both
 * have left that state.
 */
@Composable
fun PermissionsScreen(state: AuthV2State, onContinue: () -> Unit) {
    val colors = authV2Colors()
    val requesting = state.notificationPermission == PermissionDecision.REQUESTING ||
        state.contactsPermission == PermissionDecision.REQUESTING
    AuthAdaptiveScreen(
        bodyPadding = PaddingValues(horizontal = 20.dp),
        footerPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
        footer = {
            AuthPrimaryButton(
                stringResource(R.string.auth_v2_continue),
                onContinue,
                enabled = !requesting,
            )
        },
    ) {
        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.auth_v2_permissions_title), color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 29.sp)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.auth_v2_permissions_subtitle), color = colors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(30.dp))
        PermissionCard(
            R.drawable.ic_bell_24,
            Color(0xFFFF8A00),
            stringResource(R.string.auth_v2_notifications_title),
            stringResource(R.string.auth_v2_notifications_subtitle),
            state.notificationPermission,
        )
        Spacer(Modifier.height(12.dp))
        PermissionCard(
            R.drawable.ic_contact_outline_24,
            colors.primary,
            stringResource(R.string.auth_v2_contacts_title),
            stringResource(R.string.auth_v2_contacts_subtitle),
            state.contactsPermission,
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Single-provider submit button in the provider's own colors. When disabled, it keeps those colors
 * at 48% container and 76% content opacity instead of switching to theme grays.
 */
@Composable
private fun ProviderActionButton(
  option: OtpProviderOption,
  enabled: Boolean,
  onClick: () -> Unit
) {
  val colors = authV2Colors()
  val backgroundColor = parseProviderColor(option.backgroundColor, colors.primary)
  val textColor = parseProviderColor(option.textColor, Color.White)
  Button(
    onClick = onClick,
    enabled = enabled,
    modifier = Modifier
      .fillMaxWidth()
      .height(54.dp),
    shape = RoundedCornerShape(100.dp),
    colors = ButtonDefaults.buttonColors(
      containerColor = backgroundColor,
      contentColor = textColor,
      disabledContainerColor = backgroundColor.copy(alpha = 0.48f),
      disabledContentColor = textColor.copy(alpha = 0.76f)
    ),
    contentPadding = PaddingValues(horizontal = 20.dp)
  ) {
    Text(
      text = option.title,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold
    )
    Spacer(Modifier.size(10.dp))
    ProviderIcon(option = option, tint = textColor)
  }
}

/**
 * Bottom sheet offering to buy premium for a provider. The content column is capped at
 * AUTH_V2_MAX_CONTENT_WIDTH, centered, and scrollable so the buttons stay reachable on short
 * screens. Buy always calls onBuy, while the lower button depends on hasAlternativeProvider.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PremiumRequiredSheet(
  providerTitle: String,
  hasAlternativeProvider: Boolean,
  onDismiss: () -> Unit,
  onChooseAnother: () -> Unit,
  onBuy: () -> Unit
) {
  val colors = authV2Colors()
  val warningColor = Color(0xFFFF9F0A)
  // A blank providerTitle, including one made only of spaces, falls back to the generic channel
  // title before it is formatted into the subtitle.
  val resolvedTitle = providerTitle.ifBlank { stringResource(R.string.auth_v2_channel_title) }
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    containerColor = colors.sheet,
    dragHandle = {
      Box(
        modifier = Modifier
          .padding(top = 10.dp, bottom = 8.dp)
          .size(width = 36.dp, height = 5.dp)
          .background(colors.dragHandle, CircleShape)
      )
    }
  ) {
    // widthIn caps the width before fillMaxWidth, so the column fills narrow screens and stops at
    // the cap on wide ones, and align centers it in the sheet.
    Column(
      modifier = Modifier
        .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
        .fillMaxWidth()
        .align(Alignment.CenterHorizontally)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Box(
        modifier = Modifier
          .size(56.dp)
          .clip(CircleShape)
          .background(warningColor.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
      ) {
        Icon(
          painter = painterResource(R.drawable.ic_auth_v2_warning_24),
          contentDescription = null,
          modifier = Modifier.size(28.dp),
          tint = warningColor
        )
      }
      Spacer(Modifier.height(14.dp))
      Text(
        text = stringResource(R.string.auth_v2_premium_title),
        color = colors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = stringResource(R.string.auth_v2_premium_subtitle, resolvedTitle),
        color = colors.textSecondary,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        textAlign = TextAlign.Center
      )
      Spacer(Modifier.height(20.dp))
      AuthPrimaryButton(
        text = stringResource(R.string.auth_v2_premium_buy),
        onClick = onBuy,
        enabled = true
      )
      Spacer(Modifier.height(6.dp))
      // Without another provider to switch to, this button just closes the sheet.
      TextButton(
        onClick = if (hasAlternativeProvider) onChooseAnother else onDismiss,
        modifier = Modifier
          .fillMaxWidth()
          .height(48.dp)
      ) {
        // The label and its color switch on the same flag as onClick, so the text always matches
        // what the tap does.
        Text(
          text = stringResource(
            if (hasAlternativeProvider) R.string.auth_v2_premium_choose_another else R.string.auth_v2_premium_not_now
          ),
          color = if (hasAlternativeProvider) colors.primary else colors.textSecondary,
          fontSize = 15.sp
        )
      }
      Spacer(Modifier.height(12.dp))
    }
  }
}

// Shows the remote icon when a URL is present and loads fine, and falls back to a
// bundled drawable otherwise.
@Composable
private fun ProviderIcon(option: OtpProviderOption, tint: Color) {
  val iconUrl = option.iconUrl
  // failed is remembered per iconUrl, so a new URL resets it and gets its own load attempt. Once
  // onError sets it, the next recomposition shows the bundled icon. Only the fallback icon is
  // tinted; the remote image is drawn as loaded.
  var failed by remember(iconUrl) { mutableStateOf(false) }
  if (iconUrl != null && !failed) {
    AsyncImage(
      model = iconUrl,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      onError = { failed = true }
    )
  } else {
    // Because its value is used, this when must cover every OtpProviderKind; a new kind needs a
    // drawable here and a name in fallbackDisplayName.
    val fallbackIcon = when (option.provider) {
      OtpProviderKind.TELEGRAM -> R.drawable.ic_auth_v2_provider_telegram_24
      OtpProviderKind.SMS -> R.drawable.ic_auth_v2_provider_sms_24
      OtpProviderKind.VIBER -> R.drawable.ic_auth_v2_provider_viber_24
      OtpProviderKind.WHATSAPP -> R.drawable.ic_auth_v2_provider_whatsapp_24
    }
    Icon(
      painter = painterResource(fallbackIcon),
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = tint
    )
  }
}

/**
 * Bottom sheet for choosing the delivery channel for the confirmed number. Its body follows
 * state.providerCatalog: a spinner before and during loading, an error with Retry when
 * unavailable, and, once ready, either an empty note or one ProviderButton per option whose id
 * goes to onSelect. Cancel and dismissing both call onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProviderSelectionSheet(
  state: AuthV2State,
  onDismiss: () -> Unit,
  onRetry: () -> Unit,
  onSelect: (String) -> Unit
) {
  val colors = authV2Colors()
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    containerColor = colors.sheet,
    dragHandle = {
      Box(
        modifier = Modifier
          .padding(top = 9.dp, bottom = 14.dp)
          .size(width = 36.dp, height = 5.dp)
          .background(colors.dragHandle, CircleShape)
      )
    }
  ) {
    Column(
      modifier = Modifier
        .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
        .fillMaxWidth()
        .align(Alignment.CenterHorizontally)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 18.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Text(
        text = stringResource(R.string.auth_v2_channel_title),
        color = colors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
      )
      Spacer(modifier = Modifier.height(4.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = stringResource(R.string.auth_v2_channel_phone_prefix),
          color = colors.textSecondary,
          fontSize = 14.sp
        )
        Spacer(modifier = Modifier.size(4.dp))
        // The display number wins when present. Otherwise the confirmedE164 value is shown, and
        // with neither, only the prefix text remains.
        Text(
          text = state.confirmedDisplayNumber ?: state.confirmedE164.orEmpty(),
          color = colors.textPrimary,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold
        )
      }
      Spacer(modifier = Modifier.height(18.dp))
      when (val catalog = state.providerCatalog) {
        // NotRequested shows the same spinner as Loading, so the sheet looks busy from the moment
        // it opens until a catalog result arrives.
        OtpProviderCatalogState.NotRequested,
        OtpProviderCatalogState.Loading -> {
          CircularProgressIndicator(
            modifier = Modifier.size(30.dp),
            color = colors.primary
          )
        }
        OtpProviderCatalogState.Unavailable -> {
          Text(
            text = stringResource(R.string.auth_v2_channel_unavailable),
            color = colors.danger,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
          )
          Spacer(modifier = Modifier.height(12.dp))
          AuthPrimaryButton(
            text = stringResource(R.string.auth_v2_retry),
            onClick = onRetry
          )
        }
        is OtpProviderCatalogState.Ready -> {
          if (catalog.catalog.options.isEmpty()) {
            Text(
              text = stringResource(R.string.auth_v2_channel_empty),
              color = colors.textSecondary,
              fontSize = 14.sp,
              textAlign = TextAlign.Center
            )
          } else {
            Column(
              verticalArrangement = Arrangement.spacedBy(8.dp),
              horizontalAlignment = Alignment.Start
            ) {
              // Options are listed in catalog order, spaced 8dp apart.
              catalog.catalog.options.forEach { option ->
                ProviderButton(option = option, onClick = onSelect)
              }
            }
          }
        }
      }
      Spacer(modifier = Modifier.height(8.dp))
      TextButton(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth().height(50.dp)
      ) {
        Text(
          text = stringResource(R.string.auth_v2_cancel),
          color = colors.textSecondary,
          fontSize = 16.sp
        )
      }
      Spacer(modifier = Modifier.height(20.dp))
    }
  }
}

/**
 * Rounded search field for the country picker: a back button, a single-line BasicTextField that
 * takes the spare width, and a search icon. The text is fully controlled, showing query and
 * reporting edits through onQueryChange. The hint is drawn only while the query is empty, not
 * merely blank, and inner() comes after it in the same Box, so the text and cursor sit on top.
 */
@Composable
private fun SearchCountryBar(query: String, onQueryChange: (String) -> Unit, onBack: () -> Unit) { val colors = authV2Colors(); Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(56.dp), RoundedCornerShape(100.dp), colors.searchContainer) { Row(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = onBack) { Icon(ImageVector.vectorResource(R.drawable.ic_arrow_start_24), stringResource(R.string.global_back), tint = colors.textPrimary) }; BasicTextField(query, onQueryChange, Modifier.weight(1f).background(Color.Transparent), textStyle = TextStyle(colors.textPrimary, 16.sp), singleLine = true, cursorBrush = SolidColor(colors.primary), decorationBox = { inner -> Box { if (query.isEmpty()) Text(stringResource(R.string.auth_v2_country_search_hint), color = colors.textSecondary, fontSize = 16.sp); inner() } }); Icon(painterResource(R.drawable.ic_search_24), null, Modifier.padding(12.dp), tint = colors.textSecondary) } } }

/**
 * Picks the hint under the phone field from the catalog. A state other than Ready gives the
 * generic hint, and two or more options give the multiple hint. An empty list makes singleOrNull
 * return null and also gives the generic hint. One SMS option gives the SMS hint. One other option
 * fills the channel hint with its providerName, or with fallbackDisplayName when that name is null
 * or blank, so a Telegram option named " " reads "Telegram".
 */
@Composable
internal fun phoneDeliveryHint(state: AuthV2State): String {
  val options = (state.providerCatalog as? OtpProviderCatalogState.Ready)?.catalog?.options ?: return stringResource(R.string.auth_v2_phone_delivery_hint)
  if (options.size > 1) return stringResource(R.string.auth_v2_phone_delivery_hint_multiple)
  val option = options.singleOrNull() ?: return stringResource(R.string.auth_v2_phone_delivery_hint)
  return when (option.provider) {
    OtpProviderKind.SMS -> stringResource(R.string.auth_v2_phone_delivery_hint_sms)
    else -> stringResource(R.string.auth_v2_phone_delivery_hint_channel, option.providerName?.takeIf { it.isNotBlank() } ?: option.provider.fallbackDisplayName())
  }
}

/**
 * Names used when the catalog gives no usable providerName; the when covers every kind, so adding
 * a kind will not compile until it gets a name here.
 */
private fun OtpProviderKind.fallbackDisplayName(): String =
  when (this) {
    OtpProviderKind.SMS -> "SMS"
    OtpProviderKind.TELEGRAM -> "Telegram"
    OtpProviderKind.WHATSAPP -> "WhatsApp"
    OtpProviderKind.VIBER -> "Viber"
  }

/**
 * True only for NO_CREDENTIAL and EXPIRED; every other passkey status gives false.
 */
internal fun AuthPasskeyStatus.showsNotLinkedSheet(): Boolean =
  this in setOf(
    AuthPasskeyStatus.NO_CREDENTIAL,
    AuthPasskeyStatus.EXPIRED
  )

// Number of digits before the given (clamped) offset.
internal fun String.digitOffset(rawOffset: Int): Int =
  take(rawOffset.coerceIn(0, length)).count(Char::isDigit)

/**
 * Maps a Google status to error text and shows it in AuthMethodErrorSheet. The idle and
 * in-progress statuses share the generic text with FAILED, and DELIVERY_UNKNOWN and
 * RETRYABLE_COMPLETION share the temporary-error text. Retry goes to onRetry, while choosing
 * another method and dismissing both go to onDismiss.
 */
@Composable
fun GoogleAuthenticationErrorSheet(status: AuthGoogleStatus, onRetry: () -> Unit, onDismiss: () -> Unit) {
  val body = when (status) {
    AuthGoogleStatus.NO_CREDENTIAL -> stringResource(R.string.auth_v2_google_error_no_credential)
    AuthGoogleStatus.FAILED -> stringResource(R.string.auth_v2_google_error_generic)
    AuthGoogleStatus.UNAVAILABLE -> stringResource(R.string.auth_v2_google_error_unavailable)
    AuthGoogleStatus.RATE_LIMITED -> stringResource(R.string.auth_v2_google_error_rate_limited)
    AuthGoogleStatus.DELIVERY_UNKNOWN,
    AuthGoogleStatus.RETRYABLE_COMPLETION -> stringResource(R.string.auth_v2_google_error_temporary)
    AuthGoogleStatus.IDENTITY_NOT_LINKED -> stringResource(R.string.auth_v2_google_error_not_linked)
    AuthGoogleStatus.FEDERATED_CONFLICT -> stringResource(R.string.auth_methods_error_google_conflict)
    AuthGoogleStatus.AUTHENTICATION_FAILED -> stringResource(R.string.auth_v2_google_error_authentication)
    AuthGoogleStatus.IDLE,
    AuthGoogleStatus.AWAITING_SYSTEM_UI,
    AuthGoogleStatus.SUBMITTING -> stringResource(R.string.auth_v2_google_error_generic)
  }
  AuthMethodErrorSheet(
    title = stringResource(R.string.auth_v2_google_error_title),
    message = body,
    primaryActionText = stringResource(R.string.auth_v2_google_retry),
    secondaryActionText = stringResource(R.string.auth_v2_google_other_method),
    onPrimaryAction = onRetry,
    onSecondaryAction = onDismiss,
    onDismiss = onDismiss
  )
}

/**
 * Decides the main action on the phone step in priority order: a premium purchase in any status
 * other than IDLE, then an OTP request in flight, then the provider catalog. The first two return
 * early, so while a purchase is RECOVERABLE the catalog buttons are not shown even with a ready
 * catalog. Every action goes out as an AuthV2Intent through onIntent.
 */
@Composable
internal fun PhoneProviderAction(
  state: AuthV2State,
  enabled: Boolean,
  onIntent: (AuthV2Intent) -> Unit,
) {
  if (state.premiumPurchaseStatus != PremiumPurchaseUiStatus.IDLE) {
    when (state.premiumPurchaseStatus) {
      PremiumPurchaseUiStatus.STARTING,
      PremiumPurchaseUiStatus.AWAITING_GOOGLE_PLAY,
      PremiumPurchaseUiStatus.PENDING,
      PremiumPurchaseUiStatus.PROCESSING -> PremiumProgressButton(state.premiumPurchaseStatus)
      PremiumPurchaseUiStatus.RECOVERABLE -> {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_premium_retry),
          onClick = { onIntent(AuthV2Intent.RetryPremiumPurchase) },
          enabled = enabled,
        )
      }
      PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY -> {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_otp_request_retry),
          onClick = { onIntent(AuthV2Intent.RetryOtpAfterPremiumActivation) },
          enabled = enabled,
        )
      }
      // IDLE was already excluded by the check above; this branch keeps the when covering every
      // status.
      PremiumPurchaseUiStatus.IDLE -> Unit
    }
    return
  }

  if (state.otpRequestStatus == OtpRequestStatus.REQUESTING) {
    RequestingOtpButton()
    return
  }

  // confirmed is true once confirmedE164 is set; without it, every button below is disabled.
  val confirmed = state.confirmedE164 != null
  when (val catalogState = state.providerCatalog) {
    // While the catalog is loading or not yet requested, Next is shown but disabled regardless of
    // enabled.
    OtpProviderCatalogState.Loading,
    OtpProviderCatalogState.NotRequested -> AuthPrimaryButton(
      text = stringResource(R.string.auth_v2_phone_next),
      onClick = { onIntent(AuthV2Intent.SubmitPhone) },
      enabled = false,
    )
    OtpProviderCatalogState.Unavailable -> {
      // With a confirmed number, Unavailable turns the button into a catalog retry; without one, a
      // disabled Next is shown.
      if (confirmed) {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_phone_retry_providers),
          onClick = { onIntent(AuthV2Intent.RetryProviderCatalog) },
          enabled = enabled,
        )
      } else {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_phone_next),
          onClick = { onIntent(AuthV2Intent.SubmitPhone) },
          enabled = false,
        )
      }
    }
    is OtpProviderCatalogState.Ready -> {
      val options = catalogState.catalog.options
      // Worked cases: one option gives that provider's branded button, which submits the phone
      // directly. Zero options give Next disabled, because size > 1 fails. Three options give Next
      // enabled when enabled and confirmed are both true.
      if (options.size == 1) {
        val option = options.single()
        ProviderActionButton(
          option = option,
          enabled = enabled && confirmed,
          onClick = { onIntent(AuthV2Intent.SubmitPhone) },
        )
      } else {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_phone_next),
          onClick = { onIntent(AuthV2Intent.SubmitPhone) },
          enabled = enabled && confirmed && options.size > 1,
        )
      }
    }
  }
}

/**
 * Non-interactive loading button for a running purchase. PENDING and PROCESSING have their own
 * text, and STARTING and AWAITING_GOOGLE_PLAY both fall through the else to the starting text.
 */
@Composable
private fun PremiumProgressButton(status: PremiumPurchaseUiStatus) {
  AuthPrimaryButton(
    text = stringResource(
      when (status) {
        PremiumPurchaseUiStatus.PENDING -> R.string.auth_v2_premium_pending
        PremiumPurchaseUiStatus.PROCESSING -> R.string.auth_v2_premium_processing
        else -> R.string.auth_v2_premium_starting
      },
    ),
    onClick = {},
    loading = true,
  )
}

/**
 * Loading button shown while an OTP request runs; its click does nothing.
 */
@Composable
private fun RequestingOtpButton() {
  AuthPrimaryButton(
    text = stringResource(R.string.auth_v2_otp_requesting),
    onClick = {},
    loading = true,
  )
}

/**
 * True while any sign-in path is busy: passkeyStatus.isBusy() returns true, Google is in its
 * system UI or submitting, an OTP request runs, or a purchase is in one of the four running
 * statuses. RECOVERABLE and ACTIVE_AWAITING_OTP_RETRY do not lock entry, which matches
 * PhoneProviderAction showing clickable buttons for them.
 */
internal fun AuthV2State.isPhoneEntryLocked(): Boolean {
  return passkeyStatus.isBusy() ||
    googleStatus in setOf(AuthGoogleStatus.AWAITING_SYSTEM_UI, AuthGoogleStatus.SUBMITTING) ||
    otpRequestStatus == OtpRequestStatus.REQUESTING ||
    premiumPurchaseStatus in setOf(
      PremiumPurchaseUiStatus.STARTING,
      PremiumPurchaseUiStatus.AWAITING_GOOGLE_PLAY,
      PremiumPurchaseUiStatus.PENDING,
      PremiumPurchaseUiStatus.PROCESSING,
    )
}

/**
 * AWAITING_SYSTEM_UI and COMPLETING have their own text; every other status maps to the preparing
 * text.
 */
internal fun AuthPasskeyStatus.loginProgressTextResource(): Int = when (this) {
  AuthPasskeyStatus.AWAITING_SYSTEM_UI -> R.string.auth_v2_phone_passkey_confirming
  AuthPasskeyStatus.COMPLETING -> R.string.auth_v2_phone_passkey_completing
  else -> R.string.auth_v2_phone_passkey_preparing
}

/**
 * Builds a flag emoji from a two-letter region code. Uppercasing with Locale.ROOT keeps the result
 * independent of the device locale, so a lowercase i does not turn into a dotted capital under a
 * Turkish locale. For example, "us" becomes "US": U is 20 letters after A, giving 0x1F1E6 + 20 =
 * 0x1F1FA, and S gives 0x1F1F8, and the two symbols render together as one flag.
 */
internal fun countryFlag(regionCode: String): String {
  val region = regionCode.uppercase(Locale.ROOT).takeIf { it.length == 2 && it.all(Char::isLetter) }
  // Anything that is not exactly two letters, such as "", "USA" or "4A", gets the globe instead.
  if (region == null) return "🌐"
  // Each letter maps to its regional indicator symbol; the pair renders as a flag.
  return region.map { String(Character.toChars(it.code - 'A'.code + 0x1F1E6)) }.joinToString("")
}
