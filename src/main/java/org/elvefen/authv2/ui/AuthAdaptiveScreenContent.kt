/*
 * Builds the body for a BoxWithConstraints as a width-capped, vertically scrolling Column whose
 * padding, arrangement, alignment and children all come from the caller. The returned lambda reads
 * maxHeight from its BoxWithConstraintsScope receiver, so it only works as that box's content.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Padding follows heightIn, so it sits inside the minimum height rather than adding to it. The
 * scroll leaves the Column's height unbounded, and the minimum gives vertical arrangement free
 * space to spread short content.
 */
@Composable
internal fun AuthAdaptiveScreenContent(
    bodyPadding: PaddingValues,
    bodyVerticalArrangement: Arrangement.Vertical,
    bodyHorizontalAlignment: Alignment.Horizontal,
    content: @Composable ColumnScope.() -> Unit,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    Column(
        modifier = Modifier
            .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            // Scrollable body still fills at least the available height
            .heightIn(min = maxHeight)
            .padding(bodyPadding),
        verticalArrangement = bodyVerticalArrangement,
        horizontalAlignment = bodyHorizontalAlignment,
        content = content,
    )
}
