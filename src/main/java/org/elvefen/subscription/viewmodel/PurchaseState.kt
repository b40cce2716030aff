/*
 * Three outcomes of a purchase attempt, posted by the subscription view model.
 */
package org.elvefen.subscription.viewmodel

enum class PurchaseState {
    Pending,
    Completed,
    Error
}
