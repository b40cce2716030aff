/*
 * Keeps a ColumnScope, the EditorState, an enabled flag, the editor's callbacks and two Int
 * values, then runs audienceListsScreenLambda30 with them when called with a Composer and an Int.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import org.elvefen.stories_v2.viewmodel.EditorState

// Holds the editor's arguments and forwards them, together with the composer, when invoked.
class AudienceListsScreenLambda30(
    private val scope: ColumnScope,
    private val state: EditorState,
    private val enabled: Boolean,
    private val onBack: () -> Unit,
    private val onNameChange: (String) -> Unit,
    private val onDescriptionChange: (String) -> Unit,
    private val onStepChange: (String) -> Unit,
    private val onNext: () -> Unit,
    private val onCreate: () -> Unit,
    private val onDone: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Positional call with the thirteen fields in declaration order, then p1 and p2. onNext,
        // onCreate and onDone share the () -> Unit type, so a mismatch would still compile.
        audienceListsScreenLambda30(scope, state, enabled, onBack, onNameChange, onDescriptionChange, onStepChange, onNext, onCreate, onDone, onSelect, changed, changed1, p1, p2)
    }
}
