/*
 * Gson maps the mini app launch reply here; every field may be null when absent.
 */
package org.elvefen.mini_app.model

import com.google.gson.annotations.SerializedName

data class MiniAppResponse(
    @SerializedName("launchURL")
    val launchURL: String?,
    @SerializedName("initData")
    val initData: String?,
    @SerializedName("isFirstLaunch")
    val isFirstLaunch: Boolean?,
)
