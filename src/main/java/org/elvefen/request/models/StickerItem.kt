/*
 * Room table row for a sticker keyed by id, also Parcelable; only url can be reassigned, and
 * lastUsedTime starts at 0.
 */
package org.elvefen.request.models

import android.os.Parcelable

import androidx.room.Entity
import androidx.room.PrimaryKey

import kotlinx.parcelize.Parcelize

@Entity
@Parcelize
data class StickerItem(
    @PrimaryKey val id: Int,
    var url: String?,
    val emoji: String?,
    val type: String?,
    val packName: String,
    val lastUsedTime: Long = 0
): Parcelable
