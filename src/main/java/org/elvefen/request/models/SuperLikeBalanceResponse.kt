/*
 * Gson wrapper whose "balance" key maps by field name, with no annotation.
 */
package org.elvefen.request.models

data class SuperLikeBalanceResponse(
    val balance: SuperLikeBalance
)
