/*
 * Caches subscription posts as one block: the caller inserts a batch, reads every row back in no
 * set order, or clears them all.
 */
package org.elvefen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.elvefen.data.local.entity.SubscriptionPostEntity

@Dao
interface SubscriptionPostDao {
    @Insert
    suspend fun insertAll(posts: List<SubscriptionPostEntity>)

    @Query("SELECT * FROM subscription_posts")
    suspend fun getAll(): List<SubscriptionPostEntity>

    @Query("DELETE FROM subscription_posts")
    suspend fun clearAll()
}
