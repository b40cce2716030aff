/*
 * Draws one person row in Compose: a 44dp avatar, then a column with the name and an optional
 * subtitle, then a rounded chip button labelled from a string resource. The row holds no state of
 * its own, and tapping the chip only calls the caller's onAction.
 */
package org.elvefen.stories_v2.settings.people

import androidx.annotation.StringRes
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.elvefen.ui.compose.UserAvatar

@Composable
fun StoryPersonRow(
    person: StoryPersonUi,
    @StringRes id: Int,
    onAction: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(imageUrl = person.avatarUrl, name = person.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column whatever width is left after the avatar, spacers and chip
        // are measured, so long text is ellipsized instead of pushing the chip off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = person.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.0125.em,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The subtitle and its 2dp gap appear only when subtitle is non-null, and the smart
            // cast lets the val be passed as a String.
            if (person.subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = person.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    letterSpacing = 0.0107.em,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Here id is a string resource for the chip label, not the person's id, so the caller
        // chooses which action the chip names.
        ActionButton(id, onAction)
    }
}

@Composable
private fun ActionButton(
    @StringRes id: Int,
    onAction: () -> Unit,
) {
    // The same shape is used for clipping and for the border, so the click ripple and the outline
    // share the 16dp corners.
    val chipShape = RoundedCornerShape(16.dp)
    // Padding comes after clickable, so the whole padded chip, not only its text, responds to
    // taps.
    Box(
        modifier = Modifier
            .clip(chipShape)
            .border(
                width = 0.5.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = chipShape,
            )
            .clickable(onClick = onAction)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(id),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
