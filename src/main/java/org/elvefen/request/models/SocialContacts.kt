package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A business account's social links; sent as the body of updateSocialMedias and read back inside
 * BusinessAccountInfo. Any link may be null.
 */
@Parcelize
data class SocialContacts(
    @SerializedName("webSite")
    val webSite: String? = null,
    @SerializedName("tikTok")
    val tikTok: String? = null,
    @SerializedName("instagram")
    val instagram: String? = null,
    @SerializedName("email")
    val email: String? = null,
) : Parcelable
