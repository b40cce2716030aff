package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.elvefen.authv2.domain.OtpProviderOption

@Composable
private fun PhoneConfirmationDialog(
    displayNumber: String,
    onEdit: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = authV2Colors()
    // Dismissing by back press or an outside tap runs onEdit, so it is treated like "edit", never
    // like confirm.
    Dialog(
        onDismissRequest = onEdit,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With the platform default width off, the width comes only from this cap and the side
        // padding.
        Surface(
            modifier = Modifier
                .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
                .fillMaxWidth()
                .padding(horizontal = 26.dp),
            shape = RoundedCornerShape(28.dp),
            color = colors.background,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "\u05d4\u05d0\u05dd \u05de\u05d6\u05d4\u05d4 \u05d4\u05de\u05e1\u05e4\u05e8 \u05e9\u05dc\u05da?",
                    color = colors.primary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(colors.inputSurface)
                        .border(1.dp, colors.inputBorder, RoundedCornerShape(18.dp))
                        .padding(horizontal = 18.dp, vertical = 26.dp),
                ) {
                    // Long numbers wrap to at most two lines and then end in an ellipsis, so the
                    // dialog height stays bounded.
                    Text(
                        displayNumber,
                        color = colors.primary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both buttons take weight 1f, so they split the row's remaining width equally
                    // around the spacer.
                    TextButton(
                        onClick = onEdit,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = colors.cardSurface,
                            contentColor = colors.primary,
                        ),
                    ) {
                        Text("\u05e2\u05e8\u05d5\u05da", fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.width(18.dp))
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.primary,
                            contentColor = colors.onPrimary,
                        ),
                    ) {
                        Text("\u05db\u05df", fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

// Accepts "RRGGBB" or "RRGGBBAA" (optional leading '#'); anything else yields the fallback.
private fun parseProviderColor(value: String?, fallback: Color): Color {
    val raw = value?.trim()?.removePrefix("#") ?: return fallback
    return runCatching {
        // A string that is empty or has non-hex characters throws here, and runCatching turns that
        // into the fallback.
        val hex = raw.toULong(16)
        when (raw.length) {
            // Six digits carry no alpha, so the top byte is forced to 0xFF, e.g. "1A2B3C" gives
            // 0xFF1A2B3C, fully opaque.
            6 -> Color((hex or 0xFF000000uL).toInt())
            // RRGGBBAA is reordered to the AARRGGBB layout Color(Int) expects: the low byte
            // becomes alpha and the rest shifts down, e.g. "FF000080" gives 0x80FF0000, red at
            // about half opacity.
            8 -> Color(((hex and 0xFFuL) shl 24 or (hex shr 8)).toInt())
            else -> fallback
        }
    }.getOrDefault(fallback)
}

private fun providerButtonLambda(
    onProviderClick: (String) -> Unit,
    provider: OtpProviderOption,
) {
    // Only the provider's id is passed on, not the whole option.
    onProviderClick(provider.id)
}
