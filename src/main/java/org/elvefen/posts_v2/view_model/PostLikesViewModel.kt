/*
 * Pages through a post's reactors and publishes the growing list as ReactorUi rows. The
 * loadingPage and finished flags block overlapping or further requests, and ensureFirstPage starts
 * the first page once per instance. Each page first retries the reaction catalog until it has
 * entries, and toUi uses it to turn reaction keys into emoji tags.
 */
package org.elvefen.posts_v2.view_model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.domain.model.PostReactor
import org.elvefen.domain.usecase.reactions.GetPostReactorsUseCase
import org.elvefen.domain.usecase.reactions.GetReactionCatalogUseCase

class PostLikesViewModel(
    private val getReactors: GetPostReactorsUseCase,
    private val getCatalog: GetReactionCatalogUseCase
) : BaseViewModel() {

    private companion object {
        // Default heart for renderers when emoji catalog is unavailable.
        const val DEFAULT_HEART = "❤️"
    }

    val reactors = MutableLiveData<List<ReactorUi>>()

    private val all = mutableListOf<ReactorUi>()
    private var cursor: String? = null
    private var finished = false
    private var loadingPage = false
    private var started = false

    private var emojiByKey: Map<String, String> = emptyMap()
    private var defaultEmoji: String = DEFAULT_HEART

    fun ensureFirstPage(postId: Long) {
        if (started) return
        started = true
        loadNext(postId)
    }

    fun loadNext(postId: Long) {
        if (loadingPage || finished) return
        loadingPage = true
        viewModelScope.launch {
            try {
                loading.value = true
                ensureCatalog()
                val page = getReactors(postId.toString(), cursor)
                cursor = page.cursor
                // Paging stops on an empty or missing cursor or an empty page, so a final page
                // that has items is still appended below.
                if (page.cursor.isNullOrEmpty() || page.items.isEmpty()) finished = true
                if (page.items.isNotEmpty()) {
                    all += page.items.map(::toUi)
                    // Publishes a copy, so observers never hold the list that later pages mutate.
                    reactors.value = all.toList()
                }
            } catch (e: Exception) {
                error.value = e
            } finally {
                loading.value = false
                // Reset in finally, so a failed page still lets the next loadNext call retry.
                loadingPage = false
            }
        }
    }

    private suspend fun ensureCatalog() {
        if (emojiByKey.isNotEmpty()) return
        // Catalog errors are swallowed. With no entries, emojiByKey stays empty and the fetch is
        // tried again before the next page.
        val items = runCatching { getCatalog(false) }.getOrElse { emptyList() }
        if (items.isEmpty()) return
        emojiByKey = items.associate { it.key to it.emoji }
        defaultEmoji = items.firstOrNull { it.isDefault }?.emoji ?: DEFAULT_HEART
    }

    private fun toUi(r: PostReactor): ReactorUi {
        val key = r.reactionKey
        // An unknown key falls back to its own text, so key "x" with no catalog entry gives emoji
        // "x". An empty key gives null.
        val emoji = if (key.isEmpty()) null else (emojiByKey[key] ?: key)
        // Default heart is implicit (no per-row tag) — only show reaction-specific emoji.
        val tag = emoji?.takeIf { it != defaultEmoji }
        val u = r.user
        return ReactorUi(
            id = u.id,
            name = u.name.ifEmpty { u.username },
            username = u.username,
            avatarUrl = u.avatarSmall ?: u.avatarLarge,
            emoji = tag,
            verified = u.verified,
            premium = u.premium
        )
    }
}
