/*
 * Parcelable pair of nullable id and status, both defaulting to null.
 */
package org.elvefen.request.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class TargetStatus(
    var id: Int? = null,
    var status: Int? = null
) : Parcelable
