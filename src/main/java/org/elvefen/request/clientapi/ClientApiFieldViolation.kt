/*
 * Names one field and the rule it violated, as listed in an error result.
 */
package org.elvefen.request.clientapi

data class ClientApiFieldViolation(
    val field: String,
    val rule: String,
)
