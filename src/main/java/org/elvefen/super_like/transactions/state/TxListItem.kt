/*
 * Defines the rows of the transactions list: a date section header or a single transaction entry.
 */
package org.elvefen.super_like.transactions.state

import androidx.compose.runtime.Immutable
import org.elvefen.domain.model.SuperLikeTransaction

@Immutable
sealed interface TxListItem {
	data class Header(val group: DateGroup) : TxListItem
	data class Entry(val transaction: SuperLikeTransaction) : TxListItem
}
