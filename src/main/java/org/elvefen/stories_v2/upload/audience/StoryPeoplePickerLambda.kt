/*
 * Packages a picker variant, its PickerState and eight callbacks as a parameterless composable
 * that renders StoryPeoplePickerContent. Each stored value is forwarded unchanged under the same
 * parameter name, so the wrapper adds no behaviour of its own.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.runtime.Composable
import org.elvefen.stories_v2.viewmodel.PickerState

class StoryPeoplePickerLambda(
    private val variant: PickerVariant,
    private val state: PickerState,
    private val onPick: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onClear: () -> Unit,
    private val onBack: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onDone: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // State and callbacks are fixed at construction, so changing them needs a new wrapper.
        StoryPeoplePickerContent(
            variant = variant,
            state = state,
            onPick = onPick,
            onRemove = onRemove,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            onClear = onClear,
            onBack = onBack,
            onSearch = onSearch,
            onDone = onDone,
        )
    }
}
