package org.thoughtcrime.securesms.util.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * A button that can turn into a spinner while its action runs (stands in for the missing host
 * view): [setSpinning] hides the label and shows the spinner, [cancelSpinning] brings the label
 * back. Clicks, enabled state, text and background colours go to the button.
 */
class CircularProgressMaterialButton @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  private val button = MaterialButton(context).apply { isAllCaps = false }
  private val progress = CircularProgressIndicator(context).apply {
    isIndeterminate = true
    indicatorSize = ViewUtil.dpToPx(context, 24)
    visibility = View.GONE
  }

  init {
    addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
  }

  var label: CharSequence?
    get() = button.text
    set(value) {
      button.text = value
    }

  val isSpinning: Boolean
    get() = progress.visibility == View.VISIBLE

  fun setTextColor(@ColorInt color: Int) {
    button.setTextColor(color)
  }

  override fun setBackgroundColor(@ColorInt color: Int) {
    button.backgroundTintList = ColorStateList.valueOf(color)
  }

  fun setSpinning() {
    button.textScaleX = 0f
    button.isClickable = false
    progress.setIndicatorColor(button.currentTextColor)
    progress.visibility = View.VISIBLE
  }

  fun cancelSpinning() {
    button.textScaleX = 1f
    button.isClickable = true
    progress.visibility = View.GONE
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    button.isEnabled = enabled
  }

  override fun setOnClickListener(listener: OnClickListener?) {
    button.setOnClickListener(listener)
  }
}
