/*
 * Orders purchase records by updatedAtEpochMillis ascending, so sorting puts the oldest update
 * first.
 */
package org.elvefen.authv2.data

private object UpdatedAtComparator : Comparator<PreAuthPremiumPurchaseRecord> {
    override fun compare(
        first: PreAuthPremiumPurchaseRecord,
        second: PreAuthPremiumPurchaseRecord,
    ): Int = compareValues(first.updatedAtEpochMillis, second.updatedAtEpochMillis)
}
