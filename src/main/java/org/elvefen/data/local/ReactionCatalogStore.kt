/*
 * Caches a reaction catalog in private SharedPreferences as Base64 text of its proto bytes, next
 * to the time it was fetched. Callers write raw bytes with a timestamp and check isFresh against a
 * TTL; read() decodes with the message ADAPTER.
 */
package org.elvefen.data.local

import android.content.Context
import android.util.Base64
import clientapi.reactions.v1.ReactionCatalogResponse

/** Простое хранилище каталога в SharedPreferences: base64 proto + timestamp */
class ReactionCatalogStore(context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun read(): ReactionCatalogResponse? {
    val b64 = prefs.getString(KEY_DATA, null) ?: return null
    // Corrupt Base64 or proto bytes return null, the same as an empty cache.
    return try { ReactionCatalogResponse.ADAPTER.decode(Base64.decode(b64, Base64.NO_WRAP)) }
    catch (_: Throwable) { null }
  }

  fun isFresh(nowMs: Long, ttlMs: Long): Boolean {
    val at = prefs.getLong(KEY_AT, 0L)
    if (at <= 0L) return false
    val delta = nowMs - at
    // A future timestamp gives a negative delta and counts as stale; at=1000, now=1500, ttl=500
    // gives 500, also stale.
    return delta in 0 until ttlMs
  }

  fun write(bytes: ByteArray, nowMs: Long) {
    prefs.edit()
      .putString(KEY_DATA, Base64.encodeToString(bytes, Base64.NO_WRAP))
      .putLong(KEY_AT, nowMs)
      .apply()
  }

  private companion object {
    const val PREFS = "reactions_catalog"
    const val KEY_DATA = "catalog_proto_b64"
    const val KEY_AT = "catalog_fetched_at"
  }
}
