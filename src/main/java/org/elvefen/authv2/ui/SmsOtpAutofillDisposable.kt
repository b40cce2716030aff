package org.elvefen.authv2.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillTree

/**
 * Unregisters the autofill node from the autofill tree when disposed.
 */
class SmsOtpAutofillDisposable(
    private val autofillTree: AutofillTree,
    private val autofillNode: AutofillNode
) : DisposableEffectResult {
    override fun dispose() {
        // Removing an id that is not present does nothing, so a second dispose is harmless.
        autofillTree.children.remove(autofillNode.id)
    }
}
