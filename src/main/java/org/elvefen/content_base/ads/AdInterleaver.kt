/*
 * Inserts ads from the inventory into content lists at the inventory's spacing. The count of items
 * since the last ad carries across calls, so spacing holds from one page to the next.
 */
package org.elvefen.content_base.ads

import org.elvefen.domain.model.ContentItem

class AdInterleaver(
    private val inventory: AdInventory,
    startCounter: Int = 0
) {
    private var sincePreviousAd: Int = startCounter

    /** Espera hasta timeoutMs a que el inventario esté listo */
    suspend fun warmUp(timeoutMs: Long) {
        if (timeoutMs > 0) inventory.awaitReady(timeoutMs)
    }

    suspend fun interleave(items: List<ContentItem>): List<ContentItem> {
        val spacing = inventory.spacing
        if (spacing == 0 || items.isEmpty()) return items

        val out = ArrayList<ContentItem>(items.size + items.size / spacing + 1)
        for (item in items) {
            out.add(item)
            sincePreviousAd++
            if (sincePreviousAd >= spacing) {
                val ad = inventory.take()
                // With no ad available, the counter keeps growing, so the next item tries
                // placement again.
                if (ad != null) {
                    out.add(ContentItem(post = ad))
                    sincePreviousAd = 0
                }
            }
        }
        return out
    }
}
