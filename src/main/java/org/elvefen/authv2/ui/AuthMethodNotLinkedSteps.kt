/*
 * Draws a numbered two-step column: step 1 always shows the fixed sign-in strings, and step 2
 * shows the title and body string resources passed in. Each instance is itself a composable
 * lambda, so it fits any `@Composable () -> Unit` slot.
 */
package org.elvefen.authv2.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.thoughtcrime.securesms.R

/**
 * Both arguments are string resource IDs, resolved only when invoke runs in composition.
 */
internal class AuthMethodNotLinkedSteps(
  @StringRes private val secondStepTitle: Int,
  @StringRes private val secondStepBody: Int,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      NotLinkedStep(
        1,
        stringResource(R.string.auth_v2_method_not_linked_sign_in_title),
        stringResource(R.string.auth_v2_method_not_linked_sign_in_description),
      )
      Spacer(modifier = Modifier.height(16.dp))
      // Step numbers are passed explicitly, so the call order here sets the displayed order.
      NotLinkedStep(
        2,
        stringResource(secondStepTitle),
        stringResource(secondStepBody),
      )
    }
  }
}
