/*
 * Shows why a story page cannot be displayed and offers a close button. Once the layout has
 * finished inflating, the view wires the close tap to onClose. It also raises the button's bottom
 * margin by the navigation bar inset each time insets are applied. bind sets the icon, title and
 * subtitle for a DeniedReason through the StoryUnavailableCopy functions.
 */
package org.elvefen.stories_v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.elvefen.domain.stories.model.DeniedReason
import org.thoughtcrime.securesms.R

/**
 * Inline unavailable view for a story page that cannot be shown.
 * The close X's bottom margin follows the navigation bar inset.
 */
class StoryUnavailableView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  /** Invoked when the close X is tapped. */
  var onClose: (() -> Unit)? = null

  /**
   * These lookups run on first use, so bind must not be called before the child views have been
   * inflated.
   */
  private val icon: ImageView by lazy { findViewById(R.id.story_unavailable_icon) }
  private val title: TextView by lazy { findViewById(R.id.story_unavailable_title) }
  private val subtitle: TextView by lazy { findViewById(R.id.story_unavailable_subtitle) }

  override fun onFinishInflate() {
    super.onFinishInflate()
    val closeButton: View = findViewById(R.id.story_unavailable_close_button)
    // onClose is read at tap time, so it can be assigned after inflation.
    closeButton.setOnClickListener { onClose?.invoke() }
    // The layout's own margin is captured once, so each inset pass adds to it instead of to the
    // last result. For example, a base of 16 px with a 48 px bar gives 64 px on every pass, never
    // 112.
    val closeBottomBase = (closeButton.layoutParams as MarginLayoutParams).bottomMargin
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, windowInsets ->
      val navBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
      (closeButton.layoutParams as MarginLayoutParams).apply {
        bottomMargin = closeBottomBase + navBarInset.bottom
      }
      // Reassigning the same params object makes the view lay out again with the new margin.
      closeButton.layoutParams = closeButton.layoutParams
      // The insets are returned unchanged, so child views still receive them.
      windowInsets
    }
  }

  fun bind(reason: DeniedReason) {
    icon.setImageResource(storyUnavailableIcon(reason))
    title.setText(storyUnavailableTitle(reason))
    subtitle.setText(storyUnavailableSubtitle(reason))
  }
}
