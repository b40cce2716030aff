/*
 * Gson-mapped backup flags stored as integers; each flag defaults to 0 when it is left out of a
 * Kotlin constructor call.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BackupResponse(
    @SerializedName("encrypted_reserve_copy")
    val encryptedReserveCopy: Int = 0,
    @SerializedName("reserve_copy")
    val reserveCopy: Int = 0,
    @SerializedName("use_mobile_data")
    val useMobileData: Int = 0,
)
