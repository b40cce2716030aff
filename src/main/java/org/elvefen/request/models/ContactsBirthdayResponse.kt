/*
 * Holds one contact's birthday record, parsed from JSON by Gson through the serialized names and
 * also stored as a Room entity row.
 */
package org.elvefen.request.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * Room keys the table on userId, so two records with the same userId map to one row; when built in
 * Kotlin without them, isCancel and isCancelChat default to false and insertedTime to null.
 */
@Entity
data class ContactsBirthdayResponse(
        @SerializedName("username")
        val username: String?,
        @SerializedName("profileName")
        val profileName: String?,
        @SerializedName("avatar")
        val avatar: String?,
        @PrimaryKey
        @SerializedName("userId")
        val userId: Int,
        @SerializedName("birthday")
        val birthday: String?,
        @SerializedName("uuid")
        val uuid: String?,
        @SerializedName("contactName")
        val contactName: String?,
        @SerializedName("isCancel")
        val isCancel: Boolean = false,
        @SerializedName("isCancelChat")
        val isCancelChat: Boolean = false,
        @SerializedName("insertedTime")
        val insertedTime: String? = null,
)
