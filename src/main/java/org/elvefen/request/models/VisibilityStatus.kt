/*
 * Lists visibility states, each tied to a fixed integer code from 0 to 3.
 */
package org.elvefen.request.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class VisibilityStatus(val value: Int) : Parcelable {
    Undefined(value = 0),
    Public(value = 1),
    Shadowed(value = 2),
    Hidden(value = 3)
}
