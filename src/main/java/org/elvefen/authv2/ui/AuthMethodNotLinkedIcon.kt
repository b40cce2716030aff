/*
 * Picks the icon for the not-linked sheet from the kind given at construction: a lock icon tinted
 * with the primary color for a passkey, or the Google logo for Google. Either one is drawn at 40dp
 * and centered in a Box.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import org.thoughtcrime.securesms.R

/**
 * Icon shown on the "not linked" sheet, chosen by the kind of auth method.
 */
internal class AuthMethodNotLinkedIcon(
  private val kind: AuthMethodNotLinkedKind,
  private val colors: AuthV2Colors
) {

  @Composable
  operator fun invoke() {
    Box(
      contentAlignment = Alignment.Center
    ) {
      when (kind) {
        AuthMethodNotLinkedKind.PASSKEY -> {
          Icon(
            painter = painterResource(R.drawable.ic_lock_40),
            contentDescription = null,
            tint = colors.primary,
            modifier = Modifier.size(40.dp)
          )
        }
        AuthMethodNotLinkedKind.GOOGLE -> {
          // Image is used here instead of Icon, so no tint is applied and the logo keeps its own
          // colors.
          Image(
            painter = painterResource(R.drawable.google_logo),
            contentDescription = null,
            modifier = Modifier.size(40.dp)
          )
        }
      }
    }
  }
}
