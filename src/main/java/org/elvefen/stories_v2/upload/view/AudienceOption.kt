/*
 * Bundles one audience choice: its scope, title and action string resources, an icon, a gradient,
 * and a premium flag that defaults to false.
 */
package org.elvefen.stories_v2.upload.view

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import org.elvefen.domain.stories.model.StoryAudienceScope

internal data class AudienceOption(
    val scope: StoryAudienceScope,
    @StringRes val titleRes: Int,
    @StringRes val actionRes: Int,
    val iconRes: Int,
    val gradient: List<Color>,
    val premium: Boolean = false,
)
