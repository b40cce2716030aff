/*
 * A snapshot that pairs a StateStatus with optional data or ErrorData; both are null by default.
 */
package org.elvefen.base

import org.elvefen.request.models.ErrorData

data class ModelState<T>(
    val status: StateStatus,
    val data: T? = null,
    val error: ErrorData? = null
)
