/*
 * Renders the body of a dialog that shows a phone number back to the user and asks them to confirm
 * it or go back and edit it. The class holds the colors, the number and two callbacks, and its
 * invoke operator draws one scrollable column: title, number, subtitle, then a row of two text
 * buttons. It makes no decision itself; each button only calls its callback, so the caller owns
 * what happens after a confirm or an edit.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

internal class PhoneConfirmationDialogContent(
    private val colors: AuthV2Colors,
    private val displayNumber: String,
    private val onEdit: () -> Unit,
    private val onConfirm: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Vertical scrolling keeps the buttons reachable when the content is taller than the space
        // the dialog gives it, for example with large font scaling.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 24.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.auth_v2_confirm_title),
                color = colors.textPrimary,
                fontSize = 22.sp,
                lineHeight = 28.sp
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The number is drawn exactly as passed in, with no formatting here, so what the
            // caller supplies is what the user confirms.
            Text(
                text = displayNumber,
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = stringResource(R.string.auth_v2_confirm_subtitle),
                color = colors.textSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Arrangement.End packs both buttons against the right edge in declaration order, so
            // edit sits to the left and confirm is the rightmost button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onEdit) {
                    Text(
                        text = stringResource(R.string.auth_v2_edit),
                        color = colors.textSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Only this label uses the primary color, which sets it apart from the edit label
                // drawn in the secondary text color.
                TextButton(onClick = onConfirm) {
                    Text(
                        text = stringResource(R.string.auth_v2_confirm_accept),
                        color = colors.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
