/*
 * Keeps the new-post settings in a store exposed as LiveData, and sends post edits to the
 * repository. Each setter replaces one field by copying the current state. The two update calls
 * run on the IO dispatcher and either set editedPost to true on success or post the exception to
 * error. clearEdited sets editedPost back to false, so observers can react to each edit once.
 */
package org.elvefen.posts.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.elvefen.posts.repository.PostRepository
import org.elvefen.request.models.PostSettingsUpdate
import org.thoughtcrime.securesms.util.livedata.Store

class PostsViewModel(private val repository: PostRepository) : ViewModel(), KoinComponent {

    /**
     * Defaults: every flag off, visibleState 1 and currency USD; product stays null until set.
     */
    private val store: Store<NewPostSettingsState> = Store(
        NewPostSettingsState(
            isAdultContent = false,
            allowCommet = false,
            allowDownload = false,
            hasAiBadge = false,
            allowProduct = false,
            visibleState = 1,
            currency = "USD"
        )
    )

    val state: LiveData<NewPostSettingsState> = store.stateLiveData

    val error = MutableLiveData<Exception>()
    /**
     * Created lazily, but init touches both lazy fields, so they exist from construction with
     * false and null posted.
     */
    val loading by lazy { MutableLiveData<Boolean>() }
    val description by lazy { MutableLiveData<String?>() }

    private var _editedPost: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val editedPost: StateFlow<Boolean> get() = _editedPost

    init {
        loading.postValue(false)
        description.postValue(null)
    }

    fun setDescription(text: String?) {
        description.value = text
    }

    fun setAllowDownload(value: Boolean) {
        store.update { it.copy(allowDownload = value) }
    }

    fun setAllowProduct(value: Boolean) {
        store.update { it.copy(allowProduct = value) }
    }

    fun setCommentAvailability(value: Boolean) {
        store.update { it.copy(allowCommet = value) }
    }

    fun setAiBadge(value: Boolean) {
        store.update { it.copy(hasAiBadge = value) }
    }

    fun setAdultContent(value: Boolean) {
        store.update { it.copy(isAdultContent = value) }
    }

    fun setVisibleStatus(value: Int) {
        store.update { it.copy(visibleState = value) }
    }

    fun updatePostDescription(postId: Long, description: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception from the repository goes to error, and editedPost is emitted only
            // after the call returns.
            try {
                repository.updatePostDescription(postId, description)
                _editedPost.emit(true)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun updatePostSettings(postId: Long, settings: PostSettingsUpdate, visibleState: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.updatePostSettings(postId, settings, visibleState)
                _editedPost.emit(true)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Resets editedPost after an edit is handled; a StateFlow skips a value equal to its current
     * one, so without this a second true would go unnoticed.
     */
    fun clearEdited() {
        CoroutineScope(Dispatchers.IO).launch {
            _editedPost.emit(false)
        }
    }
}
