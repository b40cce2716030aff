/*
 * Passes each collected billing update to the processor's handler, one at a time.
 */
package org.elvefen.authv2.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

private class ActionUpdateCollector(
    private val processor: DefaultPreAuthPremiumPurchaseProcessor,
) : FlowCollector<GooglePlayBillingUpdate> {
    override suspend fun emit(value: GooglePlayBillingUpdate) {
        // Holding actionMutex keeps an update from overlapping other work that locks the same
        // mutex.
        processor.actionMutex.withLock {
            processor.handleBillingUpdate(value)
        }
    }
}
