package org.torrilio.util

import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import org.signal.core.util.logging.Log

object DataCacheManager {
    
    @JvmField
    val cache = ConcurrentHashMap<String, Any>()

    @JvmField
    val random = Random()
    
    /**
     * 存储ParcelableList并返回缓存ID
     */
    fun <T> storeParcelableList(list: List<T>): String {
        val cacheId = generateCacheId()
        // Nothing in this object removes entries; the timestamp records when the list was stored.
        cache[cacheId] = CacheEntry(list, System.currentTimeMillis())
        
        Log.d("DataCacheManager", "Stored parcelable list in cache: $cacheId, size: ${list.size}")
        return cacheId
    }
    
    fun generateCacheId(): String {
        // Ids combine the millisecond clock with a value in 0..9999, so two stores in the same
        // millisecond can produce the same id and overwrite an entry.
        return "cache_${System.currentTimeMillis()}_${random.nextInt(10000)}"
    }
    
    /**
     * 缓存条目
     */
    data class CacheEntry(
        val data: Any,
        val timestamp: Long
    )
}
