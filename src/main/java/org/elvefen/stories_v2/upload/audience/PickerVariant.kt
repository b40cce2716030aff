package org.elvefen.stories_v2.upload.audience

import androidx.annotation.StringRes
import org.thoughtcrime.securesms.R

/**
 * Which people-picker variant is rendered.
 *
 * @property titleRes Title string resource for the variant.
 * @property noteRes Note string resource for the variant.
 */
enum class PickerVariant(
    @StringRes val titleRes: Int,
    @StringRes val noteRes: Int,
) {
    /**
     * Each variant needs both a title and a note string resource.
     */
    EXCLUSIONS(
        titleRes = R.string.story_picker_exclusions_title,
        noteRes = R.string.story_picker_exclusions_note,
    ),

    CLOSE_FRIENDS(
        titleRes = R.string.story_picker_close_title,
        noteRes = R.string.story_picker_close_note,
    ),

    SELECTED(
        titleRes = R.string.story_picker_selected_title,
        noteRes = R.string.story_picker_selected_note,
    ),
}
