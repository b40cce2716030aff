/*
 * show sizes the drawer to the height it is given, makes it visible, adds the keyboard page's
 * fragment if the container has none, and then notifies the listener. hide only sets the drawer to
 * GONE and notifies the listener. Visibility alone decides isShowing. Until setFragmentManager has
 * been called, show adds no fragment; a later show after that call adds it.
 */
package org.thoughtcrime.securesms.components.emoji

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import org.thoughtcrime.securesms.components.InputAwareLayout
import org.thoughtcrime.securesms.keyboard.KeyboardPage
import org.thoughtcrime.securesms.keyboard.KeyboardPagerViewModel
import org.thoughtcrime.securesms.keyboard.sticker.StickerKeyboardPageFragment

/**
 * The drawer shown in place of the soft keyboard, holding the keyboard page that the activity's
 * [KeyboardPagerViewModel] names. The page's fragment is added into this view on the first show,
 * through the manager given with [setFragmentManager].
 */
class MediaKeyboard @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs), InputAwareLayout.InputView {

  interface MediaKeyboardListener {
    fun onShown()
    fun onHidden()
  }

  private var fragmentManager: FragmentManager? = null
  var keyboardListener: MediaKeyboardListener? = null

  val isInitialised: Boolean
    get() = fragmentManager != null

  fun setFragmentManager(fragmentManager: FragmentManager) {
    this.fragmentManager = fragmentManager
  }

  override val isShowing: Boolean
    get() = visibility == VISIBLE

  override fun show(height: Int, immediate: Boolean) {
    layoutParams = layoutParams.apply { this.height = height }
    visibility = VISIBLE
    val manager = fragmentManager
    // A fragment already in this container is kept, so only the first show after the manager is
    // set commits a transaction.
    if (manager != null && manager.findFragmentById(id) == null) {
      // With no activity found, or no page set in the view model, the sticker page is used.
      val page = activity()?.let { ViewModelProvider(it)[KeyboardPagerViewModel::class.java].page.value }
      val fragment = when (page ?: KeyboardPage.STICKER) {
        KeyboardPage.STICKER -> StickerKeyboardPageFragment()
      }
      // commitAllowingStateLoss lets a show that comes after the activity has saved its state go
      // through without an IllegalStateException.
      manager.beginTransaction().replace(id, fragment).commitAllowingStateLoss()
    }
    keyboardListener?.onShown()
  }

  override fun hide(immediate: Boolean) {
    visibility = GONE
    keyboardListener?.onHidden()
  }

  private fun activity(): FragmentActivity? {
    var c: Context? = context
    // Unwraps ContextWrapper layers until a FragmentActivity is reached; if none is found, the
    // result is null.
    while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
    return c as? FragmentActivity
  }
}
