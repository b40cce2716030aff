/*
 * Caches recommended reels as one block: the caller inserts a batch, reads back every row in no
 * set order, or clears them all.
 */
package org.elvefen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.elvefen.data.local.entity.RecommendationReelsEntity

@Dao
interface RecommendationReelsDao {
    @Insert
    suspend fun insertAll(posts: List<RecommendationReelsEntity>)

    @Query("SELECT * FROM recommendation_reels")
    suspend fun getAll(): List<RecommendationReelsEntity>

    @Query("DELETE FROM recommendation_reels")
    suspend fun clearAll()
}
