/*
 * Mutable budget selection: Float money and days, String total and people.
 */
package org.elvefen.targeting.data

data class SelectedBudget (
    var money : Float,
    var days : Float,
    var total: String,
    var people: String
)
