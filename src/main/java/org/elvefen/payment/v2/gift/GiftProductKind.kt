/*
 * Lists the two kinds of gift product a GiftProduct can carry.
 */
package org.elvefen.payment.v2.gift

enum class GiftProductKind {
    PREMIUM,
    STICKER
}
