/*
 * Sorts payment records so passive Tmcell sessions come first. The flags are negated, and false
 * orders before true, so every passive session compares as equal to any other.
 */
package org.elvefen.payment.v2.domain

import org.elvefen.payment.v2.data.SelfPaymentRecord

internal class PassiveSessionComparator(
    private val session: DefaultSelfPaymentSession,
) : Comparator<SelfPaymentRecord> {
    override fun compare(left: SelfPaymentRecord, right: SelfPaymentRecord): Int =
        compareValues(!session.isPassiveTmcellSession(left), !session.isPassiveTmcellSession(right))
}
