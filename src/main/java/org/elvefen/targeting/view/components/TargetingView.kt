/*
 * Frame inflated from layout_boost_view with a statistics text, a boost button and a chevron.
 * After each layout it resizes the text so that it fills the space beside the button.
 */
package org.elvefen.targeting.view.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.google.android.material.button.MaterialButton

import org.elvefen.base.ui.AndroidUtilities
import org.thoughtcrime.securesms.R

class TargetingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_boost_view, this, true)
    }

    val root: FrameLayout = findViewById(R.id.root)
    val statistics: TextView = findViewById(R.id.statistics)
    val boostButton: MaterialButton = findViewById(R.id.boost_button)
    val chevron: AppCompatImageButton = findViewById(R.id.button)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        setupView()
        adjustProductNameWidth()
    }

    /**
     * Posted so it runs after the current layout pass, when width and boostButton.width are final.
     * With width 400, button 120, padding 16 on each side and a newDp term of 16, the text gets
     * 232. Layout params are reassigned only when they change, because assigning them requests a
     * new layout, which would call onLayout and post this again without end.
     */
    private fun adjustProductNameWidth() {
        statistics.post {
            val availableWidth = width - boostButton.width - (paddingLeft + paddingRight) -
                AndroidUtilities.newDp(context, 8f)
            if (statistics.layoutParams.width != availableWidth) {
                statistics.layoutParams = statistics.layoutParams.apply { width = availableWidth }
            }
        }
    }

    private fun setupView() {
    }
}
