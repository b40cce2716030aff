/*
 * Membership tiers as a parcelable enum; each type string matches its constant name.
 */
package org.elvefen.request.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
enum class MembershipType (val type: String): Parcelable{
    PREMIUM("PREMIUM"),
    BUSINESS("BUSINESS"),
    VERIFIED("VERIFIED")
}
