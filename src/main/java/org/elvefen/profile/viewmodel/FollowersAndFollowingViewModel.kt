package org.elvefen.profile.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.domain.audience.model.AudiencePerson
import org.elvefen.domain.repository.FollowerRepository
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.ProfileData

/**
 * The user's own followers, page by page, as rows of a users list.
 */
class FollowersAndFollowingViewModel(private val repository: FollowerRepository) : BaseViewModel() {

    /** Each value is one page. */
    val followers = MutableLiveData<ArrayList<ProfileData>>()
    private var cursor: String? = null
    private var hasMore = true

    /** Loads the page after the last one; nothing is requested once the last page has come. */
    fun loadFollowers() {
        if (!hasMore) return
        val current = cursor
        viewModelScope.launch(Dispatchers.IO) {
            loading.postValue(true)
            try {
                val page = repository.getFollowers(current)
                cursor = page.nextCursor
                hasMore = page.nextCursor != null
                followers.postValue(ArrayList(page.users.map { it.toProfileData() }))
            } catch (e: Exception) {
                error.postValue(e)
            } finally {
                loading.postValue(false)
            }
        }
    }

    private fun AudiencePerson.toProfileData() = ProfileData(
        id = id.toIntOrNull() ?: 0,
        profileName = name,
        username = username,
        avatar = avatarUrl,
        membershipTypes = listOfNotNull(
            MembershipType.PREMIUM.takeIf { premium },
            MembershipType.BUSINESS.takeIf { business },
            MembershipType.VERIFIED.takeIf { verified },
        ),
    )
}
