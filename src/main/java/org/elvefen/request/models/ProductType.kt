/*
 * Names four product kinds, each with an integer code from 0 to 3.
 */
package org.elvefen.request.models

enum class ProductType(val value: Int) {
    ProductTypeUnknown(0),
    ProductTypeSubscription(1),
    ProductTypeGiftSubscription(2),
    ProductTypeGift(3)
}
