/*
 * Keeps one live session per key and holds sessions weakly, so unreferenced ones can be collected
 * and later recreated.
 */
package org.elvefen.payment.v2.domain

import java.lang.ref.WeakReference

class PaymentSessionRegistry<K : Any, S : Any> {
    private val sessions = mutableMapOf<K, WeakReference<S>>()

    @Synchronized
    fun getOrCreate(
        key: K,
        create: () -> S,
    ): S {
        sessions[key]?.get()?.let { return it }
        // Cleared entries are purged only on a miss, just before the new session is stored.
        sessions.entries.removeAll { (_, reference) -> reference.get() == null }
        return create().also { session -> sessions[key] = WeakReference(session) }
    }
}
