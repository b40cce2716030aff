/*
 * Parcelable holder of one nullable id; @Parcelize generates the parceling code.
 */
package org.elvefen.request.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Repost(
    var id: Long?
) : Parcelable
