/*
 * Groups eight privacy options, each a nullable integer code, used by both the privacy request and
 * response models.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, and Gson's default configuration skips null fields when
 * serializing, so an instance with only some options set sends just those keys.
 */
data class PrivacySettingsParams(
    @SerializedName("phone_visibility")
    val phoneVisibility: Int?         = null,
    @SerializedName("messenger_access")
    val messengerAccess: Int?         = null,
    @SerializedName("gifts_visibility")
    val giftsVisibility: Int?         = null,
    @SerializedName("hide_premium")
    val hidePremium: Int?             = null,
    @SerializedName("notify_read")
    val notifyRead: Int?              = null,
    @SerializedName("search_by_number")
    val searchByNumber: Int?          = null,
    @SerializedName("show_activity")
    val showActivity: Int?            = null,
    @SerializedName("show_typing")
    val showTyping: Int?              = null
)
