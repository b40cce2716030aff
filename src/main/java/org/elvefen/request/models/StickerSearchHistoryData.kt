/*
 * Room entity for one search-history row, keyed by id; insertedTime defaults to null.
 */
package org.elvefen.request.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class StickerSearchHistoryData(
	@PrimaryKey
	val id: Int,
	val title: String,
	val name: String,
	val insertedTime: Long? = null,
)
