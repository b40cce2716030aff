/*
 * Lists the two ways the sender can be shown on a gift.
 */
package org.elvefen.payment.v2.gift

enum class GiftSenderVisibility { VISIBLE, ANONYMOUS }
