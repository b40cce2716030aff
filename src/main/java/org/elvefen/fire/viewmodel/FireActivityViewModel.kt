/*
 * Loads a page of the given user's posts off the main thread when the view model is created and
 * publishes it through LiveData, keeping the paging cursor in lastPostId.
 */
package org.elvefen.fire.viewmodel

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.data.local.entity.Post
import org.elvefen.data.local.entity.UserPost
import org.elvefen.posts.repository.PostRepository

class FireActivityViewModel(
    private val postRepository: PostRepository,
    private val userId: Int
) : BaseViewModel() {
    val posts = MutableLiveData<ArrayList<UserPost>>()
    val limit = 20
    var lastPostId = 0L

    init {
        loadPosts()
    }

    private fun loadPosts() {
        // -1 marks that there are no more pages to load
        if (lastPostId != -1L) {
            // Each run replaces the posts value with the new page; an empty page leaves the old
            // value as it was.
            CoroutineScope(Dispatchers.IO).launch {
                loading.postValue(true)
                val localPosts =
                    postRepository.getUserPosts(userId, limit, lastPostId, true) as List<UserPost>
                if (localPosts.isNotEmpty()) {
                    posts.postValue(localPosts as ArrayList<UserPost>)
                }

                // The cursor is the smallest id in a full page: with limit 20 and ids 101 to 120
                // it becomes 101, while a page of 7 sets it to -1 and stops further loads.
                lastPostId =
                    if (localPosts.isNotEmpty() && localPosts.size >= limit) (localPosts.minByOrNull { it.id } as Post?)?.id
                        ?: 0L else -1L
                loading.postValue(false)
            }
        }
    }
}
