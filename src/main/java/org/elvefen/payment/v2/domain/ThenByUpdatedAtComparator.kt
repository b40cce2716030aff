/*
 * Wraps a primary ordering and breaks its ties by ascending updatedAtEpochMillis. For example, if
 * the primary returns 0 for records updated at 100 and 200, the 100 record sorts first.
 */
package org.elvefen.payment.v2.domain

import org.elvefen.payment.v2.data.SelfPaymentRecord

internal class ThenByUpdatedAtComparator(
    private val primary: Comparator<SelfPaymentRecord>,
) : Comparator<SelfPaymentRecord> {
    override fun compare(left: SelfPaymentRecord, right: SelfPaymentRecord): Int =
        primary.compare(left, right).let { result ->
            if (result != 0) result else compareValues(left.updatedAtEpochMillis, right.updatedAtEpochMillis)
        }
}
