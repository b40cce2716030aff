/*
 * Lays out the resend control as a fixed 16dp slot, an 8dp gap and a label. While a resend runs,
 * the refresh icon fades out in place and a spinner of the same size draws over it in the same
 * Box. The row's width therefore does not change when the state flips. The icon's rotation comes
 * from a State supplied by the caller. The label switches between the resend and resending
 * strings.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.thoughtcrime.securesms.R

/**
 * Button content of the OTP resend control: a rotating refresh icon, swapped for a spinner while resending, and a label.
 */
private class OtpResendControlRowContent(
    private val isResending: Boolean,
    private val iconRotation: State<Float>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Box(
            modifier = Modifier.size(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_refresh_16),
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .alpha(if (isResending) 0f else 1f)
                    .graphicsLayer {
                        // The State is read inside the graphicsLayer block, so a changing angle
                        // updates only the layer and does not recompose this content.
                        rotationZ = iconRotation.value
                    }
            )
            // The spinner is drawn in white, on the assumption that the button background is dark
            // enough for it to show.
            if (isResending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Uses the same isResending flag as the icon and spinner, so the label always agrees with
        // what is drawn in the slot.
        Text(
            text = if (isResending) stringResource(R.string.auth_v2_otp_resending) else stringResource(R.string.auth_v2_otp_resend),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.1).sp
        )
    }
}
