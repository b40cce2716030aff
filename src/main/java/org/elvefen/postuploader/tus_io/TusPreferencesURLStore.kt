/*
 * Maps fingerprints to upload URLs, keeping a concurrent in-memory map in front of private
 * SharedPreferences so entries persist across process restarts.
 */
package org.elvefen.postuploader.tus_io

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

class TusPreferencesURLStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tus_upload_urls", Context.MODE_PRIVATE)
    private val memoryStore = ConcurrentHashMap<String, String>()

    fun set(fingerprint: String, uploadUrl: String) {
        memoryStore[fingerprint] = uploadUrl
        // apply() persists asynchronously, but the memory map already returns the new value to
        // get().
        prefs.edit().putString(fingerprint, uploadUrl).apply()
    }

    fun get(fingerprint: String): String? {
        // On a memory miss, a persisted value is copied into memory so later reads skip
        // SharedPreferences.
        return memoryStore[fingerprint]
            ?: prefs.getString(fingerprint, null)?.also { memoryStore[fingerprint] = it }
    }

    fun remove(fingerprint: String) {
        memoryStore.remove(fingerprint)
        prefs.edit().remove(fingerprint).apply()
    }
}
