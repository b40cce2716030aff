/*
 * Wraps a JSON transactions array, and the list itself may be null rather than empty.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class TransactionList(
    @SerializedName("transactions") val transactions: ArrayList<Transaction>?,
)
