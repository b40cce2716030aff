package org.thoughtcrime.securesms.stories.tabs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the main screen's tabs, shared by the screens inside it (stands in for the missing host
 * class): which tab is selected and whether the mini app sheet is shown; the main screen
 * observes [state].
 */
class ConversationListTabsViewModel : ViewModel() {

  private val internalState = MutableLiveData(ConversationListTabsState())

  val state: LiveData<ConversationListTabsState> get() = internalState

  /** Selects the chats tab (e.g. a screen's back press leads back to the chats). */
  fun onChatsSelected() {
    internalState.value = current().copy(tab = ConversationListTab.CHATS)
  }

  /** The user picked a tab of the main screen. */
  fun onTabSelected(tab: ConversationListTab) {
    internalState.value = current().copy(tab = tab)
  }

  /** The mini app sheet was opened; its tab stays until the sheet closes the app. */
  fun onMiniAppOpened() {
    internalState.value = current().copy(isMiniAppVisible = true)
  }

  fun hideMiniApp() {
    internalState.value = current().copy(isMiniAppVisible = false)
  }

  private fun current(): ConversationListTabsState = internalState.value ?: ConversationListTabsState()
}

/** The main screen's tabs. */
enum class ConversationListTab {
  CHATS,
  HOME,
  EXPLORE,
  REELS
}

data class ConversationListTabsState(
  val tab: ConversationListTab = ConversationListTab.CHATS,
  val isMiniAppVisible: Boolean = false
)
