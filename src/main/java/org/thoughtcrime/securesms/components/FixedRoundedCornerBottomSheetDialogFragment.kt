/*
 * Builds the sheet dialog in onCreateDialog: a peek height taken as a fraction of the screen
 * height, an optional forced expansion, and a background rounded only at the top and filled with
 * the theme's surface colour. The background and the fixed height are applied in the dialog's show
 * listener, where the sheet container is looked up. Subclasses tune the sheet by overriding the
 * open properties, which are read in onCreate and onCreateDialog.
 */
package org.thoughtcrime.securesms.components

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.annotation.StyleRes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.ViewUtil
import kotlin.math.roundToInt

/**
 * A bottom sheet with rounded top corners that keep their radius when the sheet is expanded
 * (stands in for the missing host class). The sheet peeks at [peekHeightPercentage] of the screen;
 * with [isFixedPeekHeight] it also opens at that height.
 */
abstract class FixedRoundedCornerBottomSheetDialogFragment : BottomSheetDialogFragment() {

  protected open val peekHeightPercentage: Float = 0.5f

  @StyleRes
  protected open val themeResId: Int = R.style.Widget_Signal_FixedRoundedCorners

  protected open val cornerRadiusDp: Int = 18

  protected open val isFixedPeekHeight: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The style is set here because onCreateDialog runs after onCreate, so the theme is already in
    // place when the dialog is built.
    setStyle(STYLE_NORMAL, themeResId)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    // For example, a 2000 px tall screen with the default 0.5 gives a peek height of 1000 px.
    val peekHeight = (resources.displayMetrics.heightPixels * peekHeightPercentage).roundToInt()
    dialog.behavior.peekHeight = peekHeight
    // With a fixed peek height the sheet opens expanded and skips the collapsed state, and the
    // show listener clamps its height to the peek height, so the expanded and peek heights are the
    // same.
    if (isFixedPeekHeight) {
      dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
      dialog.behavior.skipCollapsed = true
    }

    val radius = ViewUtil.dpToPx(requireContext(), cornerRadiusDp).toFloat()
    // Only the top corners are rounded; the bottom corners keep the default square shape.
    val shapeAppearanceModel = ShapeAppearanceModel.builder()
      .setTopLeftCorner(CornerFamily.ROUNDED, radius)
      .setTopRightCorner(CornerFamily.ROUNDED, radius)
      .build()
    val background = MaterialShapeDrawable(shapeAppearanceModel).apply {
      fillColor = ColorStateList.valueOf(themedBackgroundColor())
    }

    dialog.setOnShowListener {
      // If the container isn't found, the listener returns and the sheet keeps its default
      // background and height.
      val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return@setOnShowListener
      sheet.background = background
      if (isFixedPeekHeight) {
        sheet.layoutParams = sheet.layoutParams.apply { height = peekHeight }
      }
    }
    return dialog
  }

  private fun themedBackgroundColor(): Int {
    val value = TypedValue()
    val theme = requireContext().theme
    // Falls back to opaque white when the theme doesn't resolve colorSurface.
    return if (theme.resolveAttribute(com.google.android.material.R.attr.colorSurface, value, true)) value.data else 0xFFFFFFFF.toInt()
  }
}
