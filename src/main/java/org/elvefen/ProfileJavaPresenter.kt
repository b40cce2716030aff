package org.elvefen

import androidx.core.util.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.MyProfileData

/**
 * The signed-in user's social profile for Java callers, which cannot call the repository's
 * suspend functions: the result comes back on the main thread, null when it could not be loaded.
 */
class ProfileJavaPresenter(private val repository: ProfileRepository) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun loadMyProfile(refresh: Boolean, callback: Consumer<MyProfileData?>) {
        scope.launch {
            val profile = withContext(Dispatchers.IO) { runCatching { repository.getMyProfile(refresh) }.getOrNull() }
            callback.accept(profile)
        }
    }
}
