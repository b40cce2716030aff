package org.elvefen.authv2.data

/**
 * Finalizes a verified account once the backup decision has been made.
 */
internal interface AuthV2AccountFinalizer {
  /** Finalizes the account after the backup decision. */
  suspend fun finalizeAfterBackupDecision(): AuthV2AccountFinalizationResult

  /** Returns the state used to resume the account flow. */
  suspend fun getResumeState(): AuthV2AccountResumeState
}
