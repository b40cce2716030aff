/*
 * Holds OTP provider catalogs per request key, stamped from a millisecond clock built on
 * System.nanoTime. Entries older than ttlMillis are dropped when read, and a put that exceeds
 * maxEntries evicts the least recently used key. Every public method synchronizes on the instance,
 * since an access-ordered map reorders itself even on reads.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.OtpProviderCatalog

/**
 * Small in-process cache for the OTP provider catalog.
 */
class OtpProviderCatalogSessionCache(
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val nowMillis: () -> Long = { System.nanoTime() / NANOS_PER_MILLISECOND },
) {
    data class Entry(
        val catalog: OtpProviderCatalog,
        val storedAtMillis: Long,
    )

    // Access-ordered map that drops the least recently used entry once maxEntries is exceeded.
    private val entries = object : LinkedHashMap<OtpProviderRequestKey, Entry>(
        maxEntries, 0.75f, true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<OtpProviderRequestKey, Entry>?): Boolean {
            return size > maxEntries
        }
    }

    init {
        // Zero or negative limits throw IllegalArgumentException at construction.
        require(ttlMillis > 0)
        require(maxEntries > 0)
    }

    @Synchronized
    fun get(key: OtpProviderRequestKey): OtpProviderCatalog? {
        val entry = entries[key] ?: return null
        // With the 60_000 default, an entry stored at 1_000 is still returned at 60_999 but
        // removed at 61_000.
        return if (nowMillis() - entry.storedAtMillis < ttlMillis) {
            entry.catalog
        } else {
            entries.remove(key)
            null
        }
    }

    @Synchronized
    fun put(key: OtpProviderRequestKey, catalog: OtpProviderCatalog) {
        // Putting an existing key replaces its entry and restarts its age.
        entries[key] = Entry(catalog, nowMillis())
    }

    @Synchronized
    fun invalidate(key: OtpProviderRequestKey) {
        entries.remove(key)
    }

    private companion object {
        const val DEFAULT_TTL_MILLIS = 60_000L
        const val DEFAULT_MAX_ENTRIES = 4
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
