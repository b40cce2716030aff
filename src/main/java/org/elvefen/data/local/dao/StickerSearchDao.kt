/*
 * Keeps a short history of sticker searches. Before each insert, insertWithLimit counts the rows,
 * and if there are ten or more it deletes the oldest by insertedTime.
 */
package org.elvefen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.elvefen.request.models.StickerSearchHistoryData

@Dao
abstract class StickerSearchDao {
    @Insert
    abstract suspend fun insertSticker(sticker: StickerSearchHistoryData)

    @Query("SELECT * FROM sticker_search_history")
    abstract suspend fun getAllStickers(): List<StickerSearchHistoryData>

    @Query("DELETE FROM sticker_search_history WHERE id = :id")
    abstract suspend fun deleteSticker(id: Int)

    @Query("SELECT COUNT(*) FROM sticker_search_history")
    abstract suspend fun getItemCount(): Int

    /**
     * Deletes every row that shares the smallest insertedTime, so a tie removes more than one row.
     */
    @Query("DELETE FROM sticker_search_history WHERE insertedTime IS (SELECT MIN(insertedTime) FROM sticker_search_history)")
    abstract suspend fun deleteOldestItem()

    // Keeps the history at most 10 entries by dropping the oldest before inserting
    open suspend fun insertWithLimit(sticker: StickerSearchHistoryData) {
        val count = getItemCount()
        if (count >= 10) {
            deleteOldestItem()
        }
        insertSticker(sticker)
    }
}
