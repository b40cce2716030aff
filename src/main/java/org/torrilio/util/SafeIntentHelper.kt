/*
 * Writes a list of Parcelables into an Intent or Bundle directly only while its parceled size
 * stays within 512000 bytes (500 * 1024). Both overloads take the same path: copy the list into a
 * temporary Bundle, measure it with getBundleSize, then either store the list or hand it to
 * DataCacheManager. In the cached case the cache id and list size go under keys derived from the
 * original key, and the original key holds null.
 */
package org.torrilio.util

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import org.signal.core.util.logging.Log

object SafeIntentHelper {

    // Intent/Bundle Parcelable数据的安全大小限制（500KB）
    private const val SAFE_PARCELABLE_SIZE_LIMIT = 500 * 1024

    /**
     * 安全地将ParcelableArrayList放入Intent，自动处理大数据的TransactionTooLargeException
     */
    fun <T : Parcelable> putParcelableArrayListSafe(
        intent: Intent,
        key: String,
        list: List<T>?
    ) {
        // Null and empty lists both end up as a null extra; no cache id or size is written.
        if (list.isNullOrEmpty()) {
            intent.putParcelableArrayListExtra(key, null)
            return
        }

        try {
            // 先放入临时Bundle以估算大小
            val bundle = Bundle()
            // The Bundle API takes an ArrayList, so any List is copied into one first.
            bundle.putParcelableArrayList(key, ArrayList(list))

            // 检查Bundle大小是否安全
            val bundleSize = getBundleSize(bundle)
            // Strictly greater: a Bundle of exactly 512000 bytes is still put directly, while one
            // of 512001 bytes goes to the cache.
            if (bundleSize > SAFE_PARCELABLE_SIZE_LIMIT) {
                
                Log.w("SafeIntentHelper", "Data too large for Intent, using cache for key: $key, size: ${list.size}")
                
                // 使用缓存机制
                val cacheId = DataCacheManager.storeParcelableList(list)
                // For key "photos" this adds "photos_cache_id" and "photos_size", and the list
                // itself stays out of the Intent.
                intent.putExtra("${key}_cache_id", cacheId)
                intent.putExtra("${key}_size", list.size)
                
                // 放入null值以避免TransactionTooLargeException
                intent.putParcelableArrayListExtra(key, null)
            } else {
                // 数据大小安全，正常放入Intent
                intent.putParcelableArrayListExtra(key, ArrayList(list))
            }
        } catch (e: Exception) {
            // Failures while copying, caching or writing fall back to a null list under the key,
            // so the caller sees no exception.
            Log.e("SafeIntentHelper", "Error putting parcelable array list", e)
            // 发生异常时放入null值
            intent.putParcelableArrayListExtra(key, null)
        }
    }

    /**
     * 安全地将ParcelableArrayList放入Bundle，自动处理大数据的TransactionTooLargeException
     */
    fun <T : Parcelable> putParcelableArrayListSafe(
        bundle: Bundle,
        key: String,
        list: List<T>?
    ) {
        if (list.isNullOrEmpty()) {
            bundle.putParcelableArrayList(key, null)
            return
        }

        try {
            // 先放入临时Bundle以估算大小
            val tempBundle = Bundle()
            tempBundle.putParcelableArrayList(key, ArrayList(list))

            // 检查Bundle大小是否安全
            val bundleSize = getBundleSize(tempBundle)
            if (bundleSize > SAFE_PARCELABLE_SIZE_LIMIT) {
                
                Log.w("SafeIntentHelper", "Data too large for Bundle, using cache for key: $key, size: ${list.size}")
                
                // 使用缓存机制
                val cacheId = DataCacheManager.storeParcelableList(list)
                // Uses the same derived key names as the Intent overload.
                bundle.putString("${key}_cache_id", cacheId)
                bundle.putInt("${key}_size", list.size)
                
                // 放入null值以避免TransactionTooLargeException
                bundle.putParcelableArrayList(key, null)
            } else {
                // 数据大小安全，正常放入Bundle
                bundle.putParcelableArrayList(key, ArrayList(list))
            }
        } catch (e: Exception) {
            Log.e("SafeIntentHelper", "Error putting parcelable array list in bundle", e)
            // 发生异常时放入null值
            bundle.putParcelableArrayList(key, null)
        }
    }

    /**
     * 估算Bundle的大小（字节）
     */
    fun getBundleSize(bundle: Bundle): Int {
        // Taken from the Parcel pool and returned in finally, whether measuring succeeds or fails.
        val parcel = Parcel.obtain()
        return try {
            // Flattening the whole Bundle counts the key and Bundle header along with the list, so
            // the result is slightly above the list's own size.
            bundle.writeToParcel(parcel, 0)
            parcel.dataSize()
        } catch (e: Exception) {
            // Returning one byte over the limit makes both callers treat an unmeasurable Bundle as
            // too large and cache it.
            Log.w("SafeIntentHelper", "Could not estimate bundle size", e)
            // 如果无法估算大小，返回一个保守估计
            SAFE_PARCELABLE_SIZE_LIMIT + 1
        } finally {
            parcel.recycle()
        }
    }
}
