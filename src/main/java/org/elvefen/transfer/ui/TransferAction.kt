/*
 * Closed set of singleton actions without payloads; being sealed, a when over them is exhaustive
 * without an else branch.
 */
package org.elvefen.transfer.ui

sealed interface TransferAction {
    data object Start : TransferAction
    data object PrimaryAction : TransferAction
    data object VerifyCode : TransferAction
    data object CodeMismatch : TransferAction
    data object Cancel : TransferAction
    data object DismissCancel : TransferAction
    data object ConfirmCancel : TransferAction
    data object ReturnedFromSettings : TransferAction
}
