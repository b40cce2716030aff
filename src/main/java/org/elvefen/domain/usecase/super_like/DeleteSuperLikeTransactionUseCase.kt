/*
 * Deletes one super like transaction by its id through the transaction repository and returns
 * nothing.
 */
package org.elvefen.domain.usecase.super_like

import org.elvefen.domain.repository.SuperLikeTransactionRepository

class DeleteSuperLikeTransactionUseCase(private val repository: SuperLikeTransactionRepository ) {
  suspend operator fun invoke(id: Long) {
    repository.deleteTransaction(id)
  }
}
