/*
 * Gift sent from a giving user to a receiving user, mapped by Gson with camelCase keys and made
 * Parcelable through Parcelize so it can be passed in Android bundles. Every field is nullable, so
 * consumers must handle missing values.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * visibility and isHidden are var, unlike the other fields, so they can be changed on an existing
 * instance.
 */
@Parcelize
data class Gift(

    @SerializedName("id")
    val id: Int?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("giverUser")
    val giverUser: UserModel?,
    @SerializedName("receiverUser")
    val receiverUser: UserModel?,
    @SerializedName("text")
    val text: String?,
    @SerializedName("status")
    val status: Int?,
    @SerializedName("productType")
    val productType: Int?,
    @SerializedName("transactionStatus")
    val transactionStatus: Int?,
    @SerializedName("visibility")
    var visibility: Int?,
    @SerializedName("isAnonymous")
    val isAnonymous: Boolean?,
    @SerializedName("isHidden")
    var isHidden: Boolean?,
    @SerializedName("icon")
    val icon: String?,
        @SerializedName("createdAt")
    val createdAt: String?,
): Parcelable
