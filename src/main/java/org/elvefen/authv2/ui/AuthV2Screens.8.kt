package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.thoughtcrime.securesms.R

@Composable
private fun ProviderSelectionSheet(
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
    // widthIn comes before fillMaxWidth so content fills narrow screens but stops at the cap on
    // wide ones. Padding after verticalScroll sits inside the scrolled content.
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
        // Falls back from the display number to the raw E164, then to an empty string, so the
        // label never receives null.
        Text(
          text = state.confirmedDisplayNumber ?: state.confirmedE164.orEmpty(),
          color = colors.textPrimary,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold
        )
      }
      Spacer(modifier = Modifier.height(18.dp))
      // NotRequested shares the spinner with Loading, so the sheet shows progress even before the
      // catalog request starts instead of appearing blank.
      when (val catalog = state.providerCatalog) {
        OtpProviderCatalogState.NotRequested,
        OtpProviderCatalogState.Loading -> {
          CircularProgressIndicator(
            modifier = Modifier.size(30.dp),
            color = colors.primary
          )
        }
        // The sheet stays open on failure; Retry only calls onRetry and relies on the catalog
        // state changing to swap this content.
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
          // A Ready catalog with no options gets its own message; without this check the sheet
          // would show an empty column with no explanation.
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
              // One button per option, in catalog order; selection is passed through onSelect
              // without closing the sheet here.
              catalog.catalog.options.forEach { option ->
                ProviderButton(option = option, onSelect = onSelect)
              }
            }
          }
        }
      }
      Spacer(modifier = Modifier.height(8.dp))
      // Cancel uses the same onDismiss as a swipe or outside tap, so every way of closing behaves
      // the same.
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
