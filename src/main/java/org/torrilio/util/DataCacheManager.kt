/*
 * Keeps lists in a process-wide thread-safe map under unique string ids, each wrapped with its
 * store time; storeParcelableList writes an entry and returns its id.
 */
package org.torrilio.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.signal.core.util.logging.Log

object DataCacheManager {
    
    @JvmField
    val cache = ConcurrentHashMap<String, Any>()

    private val idCounter = AtomicLong()
    
    /**
     * 存储ParcelableList并返回缓存ID
     */
    fun <T> storeParcelableList(list: List<T>): String {
        val cacheId = generateCacheId()
        // The timestamp is the store time in epoch milliseconds, kept alongside the list.
        cache[cacheId] = CacheEntry(list, System.currentTimeMillis())
        
        Log.d("DataCacheManager", "Stored parcelable list in cache: $cacheId, size: ${list.size}")
        return cacheId
    }
    
    fun generateCacheId(): String {
        // Ids combine the millisecond clock with an increasing counter, so each store gets its own id.
        return "cache_${System.currentTimeMillis()}_${idCounter.incrementAndGet()}"
    }
    
    /**
     * 缓存条目
     */
    data class CacheEntry(
        val data: Any,
        val timestamp: Long
    )
}
