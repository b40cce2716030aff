/*
 * Keeps the screen's UI state, title, composable slot, fourteen callbacks and two Int values, so
 * that a later call with a Composer and an Int can run audienceListsScreenLambda0 again with the
 * same inputs.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import org.elvefen.stories_v2.viewmodel.AudienceListsUiState

// Holds the screen's arguments and forwards them, together with the composer, when invoked.
class AudienceListsScreenLambda0(
    private val uiState: AudienceListsUiState,
    private val title: String,
    private val onBack: () -> Unit,
    private val onSearchChange: (String) -> Unit,
    private val onAddList: () -> Unit,
    private val onSelectList: (String) -> Unit,
    private val extraContent: @Composable () -> Unit,
    private val onToggle: (String) -> Unit,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
    private val onEditMembers: (String) -> Unit,
    private val onRename: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onError: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 is nullable and is passed on unchecked, as is p2.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments are positional: the nineteen fields in declaration order, then p1 and p2. Many
        // callbacks share a type, such as onSave and onCancel, so a swapped order would still
        // compile.
        audienceListsScreenLambda0(uiState, title, onBack, onSearchChange, onAddList, onSelectList, extraContent, onToggle, onSave, onCancel, onEditMembers, onRename, onDelete, onRetry, onConfirm, onDismiss, onError, changed, changed1, p1, p2)
    }
}
