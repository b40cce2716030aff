package org.elvefen.stories_v2.ring

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elvefen.data.stories.repository.AccountExtrasRepository
import org.elvefen.openStoriesViewer
import org.elvefen.stories_v2.state.StoryRingStateProvider
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView
import kotlinx.coroutines.launch

/**
 * Wires a conversation/contact avatar to stories: draws the story ring on the avatar, and opens the
 * story viewer on tap when a story exists.
 *
 * Pass null to [bind] for avatars that should never show a ring.
 */
class AvatarStoryRingController(
  private val fragment: Fragment,
  private val avatar: AvatarView
) : KoinComponent {

  private val extras: AccountExtrasRepository by inject()
  private val ringProvider: StoryRingStateProvider by inject()
  private val viewModel: StoryRingViewModel = fragment.getViewModel()
  private var chatUuid: String? = null
  private var collecting = false

  fun bind(chatUuid: String?) {
    this.chatUuid = chatUuid
    // Collectors start only once per controller. Rebinding to another chat only swaps chatUuid,
    // which apply() reads, so the collectors are never duplicated.
    if (!collecting) {
      collecting = true
      // Collectors follow the view lifecycle, so bind() must run while the fragment has a view.
      val lifecycleOwner = fragment.viewLifecycleOwner
      lifecycleOwner.lifecycleScope.launch {
        ringProvider.changes.collect { apply() }
      }
      lifecycleOwner.lifecycleScope.launch {
        viewModel.loadingAuthorId.collect { apply() }
      }
      lifecycleOwner.lifecycleScope.launch {
        viewModel.open.collect { src ->
          // A story exists for the tapped avatar: open the viewer.
          fragment.requireContext().openStoriesViewer(src)
        }
      }
      lifecycleOwner.lifecycleScope.launch {
        viewModel.error.collect {
          Toast.makeText(fragment.requireContext(), R.string.StoriesStrip_couldnt_load_story, Toast.LENGTH_SHORT).show()
        }
      }
    }
    // Make sure the account extras for this chat are loaded.
    // apply() below reads whatever is cached now; the changes flow updates it as it resolves.
    chatUuid?.let { uuid -> fragment.viewLifecycleOwner.lifecycleScope.launch { extras.ensure(listOf(uuid)) } }
    apply()
  }

  /** Returns true if the tap was consumed (a story exists and the viewer is opening). */
  fun onAvatarTap(): Boolean {
    val uuid = chatUuid ?: return false
    // The tap is consumed only when a story exists and its author is known. Otherwise it returns
    // false so the caller handles the tap as usual.
    val ring = ringProvider.forChatUuid(uuid).takeIf { it.hasStory } ?: return false
    val authorId = ring.authorId ?: return false
    viewModel.openStory(authorId, null, avatar.avatarImageScreenRect)
    return true
  }

  private fun apply() {
    val uuid = chatUuid
    val ring = uuid?.let { ringProvider.forChatUuid(it) }
    if (ring != null && ring.hasStory) {
      val loadingId = viewModel.loadingAuthorId.value
      // The loading state shows only on the avatar whose author is being opened. A null loadingId
      // means nothing is loading.
      val loading = loadingId != null && loadingId == ring.authorId
      avatar.setLinkStoryRing(true, ring.unseen, loading)
    } else {
      // With no chat or no story, the ring is cleared so a reused avatar never keeps a previous
      // ring.
      avatar.setLinkStoryRing(false, false, false)
    }
  }
}
