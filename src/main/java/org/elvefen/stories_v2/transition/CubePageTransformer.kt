/*
 * Turns ViewPager2 paging into a cube rotation: each page swings about the edge it shares with its
 * neighbour, by an angle proportional to its position.
 */
package org.elvefen.stories_v2.transition

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class CubePageTransformer : ViewPager2.PageTransformer {
    private var cameraDistancePx = 0f

    override fun transformPage(
        page: View,
        position: Float,
    ) {
        // The camera distance is computed once from the display density and then reused; zero
        // means not yet set.
        if (cameraDistancePx == 0f) {
            cameraDistancePx = CAMERA_DISTANCE * page.resources.displayMetrics.density
        }
        page.cameraDistance = cameraDistancePx

        // Pages beyond one position away are reset to flat, so a recycled page never keeps a stale
        // angle.
        if (position < -1f || position > 1f) {
            page.rotationY = 0f
            return
        }

        // Pages left of centre pivot on their right edge and the others on their left edge. For
        // example, position -0.5 gives -45 degrees about the right edge.
        page.pivotX = if (position < 0f) page.width.toFloat() else 0f
        page.pivotY = page.height * 0.5f
        page.rotationY = MAX_ROTATION * position
    }

    private companion object {
        const val MAX_ROTATION = 90f
        const val CAMERA_DISTANCE = 8000f
    }
}
