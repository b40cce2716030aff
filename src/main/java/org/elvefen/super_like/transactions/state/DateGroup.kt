package org.elvefen.super_like.transactions.state

import androidx.compose.runtime.Immutable

/**
 * Older keeps its label, so each month and year becomes its own group.
 */
@Immutable
sealed interface DateGroup {
	data object Today : DateGroup

	data object Yesterday : DateGroup

	data object ThisWeek : DateGroup

	data class Older(val label: String) : DateGroup
}
