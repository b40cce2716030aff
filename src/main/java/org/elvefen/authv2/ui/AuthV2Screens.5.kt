package org.elvefen.authv2.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.PermissionDecision
import org.elvefen.ui.compose.theme.LinkTheme
import org.thoughtcrime.securesms.R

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
    val isDark = LinkTheme.colors.isDark()
    val denied = decision == PermissionDecision.DENIED
    val cardShape = RoundedCornerShape(18.dp)
    // The denied outline is drawn by the modifier with the same shape, and Surface's own border
    // stays null. Shadow is 3dp only for a denied card in dark theme; every other case uses 1dp.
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
            PermissionStatus(decision)
            Spacer(Modifier.size(13.dp))
            // The 34dp box centers the 24dp icon, leaving 5dp on each side, so the text starts at
            // the same offset whatever the drawable's bounds.
            Box(modifier = Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                // No content description, because the title text beside the icon already names the
                // permission.
                Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
            }
            Spacer(Modifier.size(13.dp))
            // weight(1f) gives the text column whatever width the status, icon and spacers leave,
            // so long subtitles wrap inside the card instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = colors.textSecondary, fontSize = 13.sp, lineHeight = 17.sp)
            }
        }
    }
}

/**
 * Permission step with notification and contacts cards, each reflecting its current decision from
 * state; onContinue is only reachable through the footer button.
 */
@Composable
fun PermissionsScreen(state: AuthV2State, onContinue: () -> Unit) {
    val colors = authV2Colors()
    // Continue stays disabled while either permission decision is REQUESTING, and enables once
    // neither is.
    val requesting = state.notificationPermission == PermissionDecision.REQUESTING ||
        state.contactsPermission == PermissionDecision.REQUESTING
    AuthAdaptiveScreen(
        contentPadding = PaddingValues(horizontal = 20.dp),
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
