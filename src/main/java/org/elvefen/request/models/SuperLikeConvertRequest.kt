/*
 * Request body whose single "amount" field is serialized under its Kotlin name.
 */
package org.elvefen.request.models

data class SuperLikeConvertRequest(
    val amount: Int
)
