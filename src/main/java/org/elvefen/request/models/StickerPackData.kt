/*
 * Room entity for a stored pack, keyed by name rather than id, so each pack name maps to one row.
 */
package org.elvefen.request.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class StickerPackData(
    val id: Int,
    val title: String,
    @PrimaryKey
    val name: String,
    val coverFilePath: String?,
    var coverFileType: String?,
    val insertedTime: Long = 0,
    val isPremium: Boolean = false
)
