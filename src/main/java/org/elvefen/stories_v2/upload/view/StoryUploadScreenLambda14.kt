/*
 * Implements Function2 over (Composer?, Int) so the captured screen state can be passed wherever
 * such a two-argument function is expected. The twenty captured values are fixed at construction,
 * and only the two call arguments change between invocations.
 */
package org.elvefen.stories_v2.upload.view

import android.net.Uri
import androidx.compose.runtime.Composer
import org.elvefen.stories_v2.viewmodel.HiddenUi
import org.elvefen.stories_v2.viewmodel.StoryComposerForm

// Captures the screen state and callbacks and forwards them, together with the composer, to the screen content.
internal class StoryUploadScreenLambda14(
    private val form: StoryComposerForm,
    private val isDraft: Boolean,
    private val isPremium: Boolean,
    private val hiddenUi: HiddenUi,
    private val isLocked: Boolean,
    private val onDismiss: () -> Unit,
    private val onSelect: (Int) -> Unit,
    private val onToggle: (Uri) -> Unit,
    private val onEdit: (Uri) -> Unit,
    private val onRemove: (Uri) -> Unit,
    private val onContent: (StoryCaptureEditorMode, String, List<String>) -> Unit,
    private val onPreview: (StoryCaptureEditorMode?, Uri) -> Unit,
    private val onSave: () -> Unit,
    private val onFilter: (Uri) -> Unit,
    private val onTag: (Uri) -> Unit,
    private val onAudience: () -> Unit,
    private val onDone: () -> Unit,
    private val selectedIndex: Int,
    private val maxCount: Int,
    private val count: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments follow constructor order, with p1 and p2 last. Five callbacks share the (Uri)
        // -> Unit type and three values are Int, so a swapped position would still compile but
        // would route the wrong callback or count.
        storyUploadScreenLambda14(form, isDraft, isPremium, hiddenUi, isLocked, onDismiss, onSelect, onToggle, onEdit, onRemove, onContent, onPreview, onSave, onFilter, onTag, onAudience, onDone, selectedIndex, maxCount, count, p1, p2)
    }
}
