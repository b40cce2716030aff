package org.elvefen.authv2.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

@Composable
fun WelcomeScreen(
    onContinue: () -> Unit,
    onTransfer: () -> Unit
) {
    val colors = authV2Colors()
    // Density is read here because composition locals can't be read inside the graphicsLayer
    // block, which converts the dp offset to pixels. For example, -6dp at density 2.75 is -16.5px.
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

    // Footer actions are passed apart from the centred logo and title.
    AuthAdaptiveScreen(
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 24.dp),
        footerPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Center,
        footerContent = {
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
                // The Box centres the label in the fixed 54dp height. The 100dp corner radius on
                // that height gives pill ends.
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
        // heroOffset is read only inside graphicsLayer, so each animation frame redoes just the
        // layer and not recomposition or layout. The offset runs from 0 to -6dp, moving up and
        // back every 2s each way. translationY doesn't move the spacer or title below.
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
 * Both lines use weight(1f), so they split the width left after the label equally and keep the
 * label centred.
 */
@Composable
private fun AuthMethodDivider() {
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
