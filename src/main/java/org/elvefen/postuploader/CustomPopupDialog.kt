package org.elvefen.postuploader

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.thoughtcrime.securesms.R

/**
 * The uploader's alert dialogs: an error with a single OK, and a warning that asks to confirm.
 */
object CustomPopupDialog {

    fun showError(context: Context, title: String, message: String) {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * [onConfirm] runs on the positive button, [onCancel] on the negative one or when the dialog
     * is cancelled.
     */
    fun showWarning(
        context: Context,
        title: String,
        message: String,
        onConfirm: () -> Unit,
        onCancel: () -> Unit = {}
    ) {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.yes) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.no) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }
}
