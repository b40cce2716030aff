package org.thoughtcrime.securesms.keyboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The page that the activity's media drawers open on. */
class KeyboardPagerViewModel : ViewModel() {

  private val _page = MutableLiveData(KeyboardPage.STICKER)
  val page: LiveData<KeyboardPage> = _page

  /** Makes [page] the only page the drawers show. */
  fun setOnlyPage(page: KeyboardPage) {
    _page.value = page
  }
}
