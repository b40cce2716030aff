package org.elvefen.stories_v2.ring

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elvefen.data.stories.repository.AccountExtrasRepository
import org.elvefen.stories_v2.state.StoryRingState
import org.elvefen.stories_v2.state.StoryRingStateProvider

/**
 * Lifecycle-scoped bridge between `StoryRingStateProvider` and the chat list.
 *
 * Exposes a `LiveData<Map<String, StoryRingState>>` that is refreshed whenever the provider reports
 * changes, and keeps account extras ensured for the UUIDs last passed to [ensure].
 */
class ChatListStoryRingBridge(lifecycleOwner: LifecycleOwner) : KoinComponent {

    private val ringProvider: StoryRingStateProvider by inject()
    private val extras: AccountExtrasRepository by inject()

    /**
     * Both collectors run in this scope and stop when the owner's lifecycle is destroyed.
     */
    private val scope = lifecycleOwner.lifecycleScope

    // Seed synchronously from the provider's current state so the first observer already gets rings.
    private val _rings = MutableLiveData<Map<String, StoryRingState>>(ringProvider.ringSnapshotByUuid())
    val rings: LiveData<Map<String, StoryRingState>> = _rings

    // UUIDs from the last ensure call — kept so an account-extras invalidation can re-ensure them.
    private var lastUuids: List<String> = emptyList()

    init {
        scope.launch {
            // A fresh full snapshot is read instead of the emitted value, so postValue dropping
            // intermediate posts loses nothing.
            ringProvider.changes.collect { _rings.postValue(ringProvider.ringSnapshotByUuid()) }
        }
        // On an account-extras invalidation, re-ensure the last requested UUIDs.
        scope.launch {
            extras.invalidated.collect { extras.ensure(lastUuids) }
        }
    }

    /** Ensures account extras for [uuids] and remembers them for later invalidations. */
    fun ensure(uuids: List<String>) {
        // Recorded before the empty check, so an empty call also clears the UUIDs that later
        // invalidations re-ensure.
        lastUuids = uuids
        if (uuids.isEmpty()) return
        scope.launch { extras.ensure(uuids) }
    }
}
