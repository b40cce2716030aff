/*
 * Renders a numbered list of explanatory steps inside a card beneath a small heading.
 * HowItWorksGroup walks the private Steps list, resolves each entry's two string resources and
 * passes the text, plus a 1-based number, to HowStepRow. HowStepRow draws the circular badge and
 * the text column, with colors from rememberAboutPalette. The order of Steps alone sets the
 * numbering.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

/**
 * The "How Super Like works" section. Numbered steps: a 26dp circular index badge (accentTint
 * fill / accent numbers) beside a semibold title, a 14sp body line below, and separators
 * between steps.
 */
@Composable
internal fun HowItWorksGroup() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AboutEyebrow(
            text = stringResource(R.string.SuperLike_about_how_eyebrow)
        )
        // Only horizontal padding is set here, because each step row adds its own 14dp of vertical
        // padding.
        AboutCard(
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The number is index + 1, so with three entries the badges read 1, 2, 3.
                Steps.forEachIndexed { index, step ->
                    HowStepRow(
                        number = index + 1,
                        title = stringResource(step.titleRes),
                        body = stringResource(step.bodyRes)
                    )
                    // For three steps lastIndex is 2, so separators follow rows 0 and 1 but never
                    // the last row. An empty Steps list leaves the card with no content.
                    if (index < Steps.lastIndex) {
                        // 40 equals STEP_INDEX_SIZE (26) plus the row's 14dp spacing, which is the
                        // start offset of the title column.
                        AboutRowSeparator(40)
                    }
                }
            }
        }
    }
}

/**
 * Lays out one step. The badge keeps a fixed size, and weight(1f) gives the text column all
 * remaining width, so long text wraps instead of squeezing the badge.
 */
@Composable
private fun HowStepRow(
    number: Int,
    title: String,
    body: String
) {
    val palette = rememberAboutPalette()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(
            modifier = Modifier
                .size(STEP_INDEX_SIZE)
                .clip(CircleShape)
                .background(palette.accentTint),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = number.toString(),
                color = palette.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFont
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = palette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFont
            )
            // The Spacer takes its 3dp height from top padding, which separates the title from the
            // body.
            Spacer(modifier = Modifier.padding(top = 3.dp))
            Text(
                text = body,
                color = palette.textSecondary,
                fontSize = 14.sp,
                fontFamily = interFont
            )
        }
    }
}

/**
 * Holds resource ids rather than strings, so stringResource resolves the text during composition
 * for the current configuration.
 */
private data class HowStep(val titleRes: Int, val bodyRes: Int)

private val Steps = listOf(
    HowStep(R.string.SuperLike_about_how_step1_title, R.string.SuperLike_about_how_step1_body),
    HowStep(R.string.SuperLike_about_how_step2_title, R.string.SuperLike_about_how_step2_body),
    HowStep(R.string.SuperLike_about_how_step3_title, R.string.SuperLike_about_how_step3_body)
)

/**
 * Sets the badge diameter, which also forms part of the 40 separator inset.
 */
private val STEP_INDEX_SIZE = 26.dp

/** Start inset of the separators between steps. */
private const val STEP_SEPARATOR_INSET = 40
