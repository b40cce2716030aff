/*
 * Carries a business account's address, work schedule, social links and contacts; Gson fills each
 * property from its snake_case JSON key, and any may be null.
 */
package org.elvefen.request.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, letting instances be passed in Bundles or Intents.
 */
@Parcelize
data class BusinessAccountInfo(
    @SerializedName("address")
    val address: Address?,
    @SerializedName("work_schedule")
    var workSchedule: WorkSchedule?,
    @SerializedName("user_social_medias")
    val userSocialMedias: SocialContacts?,
    @SerializedName("contacts")
    var contacts: List<Contacts>?,
) : Parcelable
