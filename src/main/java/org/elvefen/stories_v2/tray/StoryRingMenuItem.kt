package org.elvefen.stories_v2.tray

import androidx.annotation.DrawableRes

/** Запись контекстного меню кольца. */
data class StoryRingMenuItem(
    @DrawableRes val icon: Int,
    val label: String,
    val locked: Boolean = false,
    val action: () -> Unit,
)
