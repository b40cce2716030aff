package org.elvefen.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 目标广告信息
 */
@Parcelize
data class TargetAd(
    val campaignId: String,
    val eventId: String,
    val action: TargetAction,
    val extraData: String? = null,
    val phoneNumbers: List<String> = emptyList()
) : Parcelable
