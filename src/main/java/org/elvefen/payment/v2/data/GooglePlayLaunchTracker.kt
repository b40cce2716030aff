/*
 * Tracks at most one in-flight Google Play purchase launch in an atomic reference. Callers claim
 * the slot before launching. A release, an error or a matching purchase update clears it, and
 * compare-and-set lets only one of those paths finish a given launch.
 */
package org.elvefen.payment.v2.data

import java.util.concurrent.atomic.AtomicReference
import org.elvefen.payment.v2.domain.GooglePlayContext

internal class GooglePlayLaunchTracker {
    private val active = AtomicReference<Launch?>(null)

    /**
     * Returns false and stores nothing while another launch is still active.
     */
    fun claim(localId: String, context: GooglePlayContext): Boolean =
        active.compareAndSet(null, Launch(localId, context))

    fun release(localId: String) {
        val launch = active.get() ?: return
        if (launch.localId == localId) active.compareAndSet(launch, null)
    }

    /**
     * Clears whichever launch is active and returns its id, or null when no launch is active.
     */
    fun completeError(): String? =
        active.getAndSet(null)?.localId

    fun completePurchases(purchases: List<SelfGooglePlayPurchase>): String? {
        val launch = active.get() ?: return null
        val matched = purchases.any { purchase ->
            launch.context.productId in purchase.products &&
                launch.context.obfuscatedAccountId == purchase.obfuscatedAccountId &&
                launch.context.obfuscatedProfileId == purchase.obfuscatedProfileId
        }
        if (!matched) return null
        // Returns null if the slot changed after the read, so a concurrent release or error keeps
        // the launch.
        return if (active.compareAndSet(launch, null)) launch.localId else null
    }

    class Launch(val localId: String, val context: GooglePlayContext)
}
