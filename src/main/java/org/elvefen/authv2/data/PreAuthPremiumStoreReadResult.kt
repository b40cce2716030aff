/*
 * Separates an empty journal, readable records and an unreadable journal with its cause.
 */
package org.elvefen.authv2.data

sealed interface PreAuthPremiumStoreReadResult {
    data object Empty : PreAuthPremiumStoreReadResult
    class Ready(val records: List<PreAuthPremiumPurchaseRecord>) : PreAuthPremiumStoreReadResult {
        /**
         * Prints only the record count.
         */
        override fun toString(): String = "Ready(records=${records.size})"
    }
    class Unreadable(val cause: Throwable) : PreAuthPremiumStoreReadResult
}
