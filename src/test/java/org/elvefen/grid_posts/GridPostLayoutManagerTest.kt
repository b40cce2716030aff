package org.elvefen.grid_posts

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.grid_posts.widgets.GridPostLayoutManager
import org.elvefen.grid_posts.widgets.GridPostLayoutManager.SpanInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The explore grid (job G2): in each group of five posts one tile is two rows tall, on the right in
 * even groups and on the left in odd ones, and the small tiles fill the cells beside it.
 */
@RunWith(RobolectricTestRunner::class)
class GridPostLayoutManagerTest {

  private class Tiles(private val count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = count
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      object : RecyclerView.ViewHolder(View(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
  }

  /** The same pattern as the grid adapter's view types, without the header. */
  private val fiveTileGroups = object : GridPostLayoutManager.GridSpanLookup {
    override fun getSpanInfo(position: Int): SpanInfo {
      val group = position / 5
      val inGroup = position % 5
      val big = (group % 2 == 0 && inGroup == 2) || (group % 2 != 0 && inGroup == 0)
      return if (big) SpanInfo(1, 2) else SpanInfo(1, 1)
    }
  }

  @Test
  fun bigTilesAlternateSidesAndSmallTilesFillTheRest() {
    val list = RecyclerView(RuntimeEnvironment.getApplication())
    list.layoutManager = GridPostLayoutManager(fiveTileGroups, 3, 1f)
    list.adapter = Tiles(10)
    list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 300, 1000)

    fun cell(position: Int): List<Int> {
      val v = list.layoutManager!!.findViewByPosition(position)!!
      return listOf(v.left, v.top, v.width, v.height)
    }
    // Group 0: small, small, big on the right over two rows, then two small below the first two.
    assertEquals(listOf(0, 0, 100, 100), cell(0))
    assertEquals(listOf(100, 0, 100, 100), cell(1))
    assertEquals(listOf(200, 0, 100, 200), cell(2))
    assertEquals(listOf(0, 100, 100, 100), cell(3))
    assertEquals(listOf(100, 100, 100, 100), cell(4))
    // Group 1: big on the left, the four small ones to its right.
    assertEquals(listOf(0, 200, 100, 200), cell(5))
    assertEquals(listOf(100, 200, 100, 100), cell(6))
    assertEquals(listOf(200, 200, 100, 100), cell(7))
    assertEquals(listOf(100, 300, 100, 100), cell(8))
    assertEquals(listOf(200, 300, 100, 100), cell(9))
  }
}
