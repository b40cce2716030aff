package org.elvefen.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.elvefen.request.models.MembershipType

/**
 * The author of a post as the feeds show it. [id] is the server's public id as text, [numericId]
 * the same id as a number when it is one.
 */
@Parcelize
data class Profile(
    val id: String,
    val numericId: Int? = null,
    val uuid: String? = null,
    val profileName: String? = null,
    val username: String? = null,
    val description: String? = null,
    val avatar: String? = null,
    val isSubscribed: Boolean = false,
    val isSelf: Boolean = false,
    val chatId: String? = null,
    val membershipTypes: List<MembershipType>? = null,
) : Parcelable
