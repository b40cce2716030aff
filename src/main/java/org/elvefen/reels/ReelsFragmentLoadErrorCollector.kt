/*
 * Each time the flow emits, shows a short toast saying the story couldn't load; the emitted Unit
 * carries no data.
 */
package org.elvefen.reels

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import org.thoughtcrime.securesms.R

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentLoadErrorCollector(
  private val fragment: ReelsFragment,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    // requireContext throws if the fragment is detached.
    Toast.makeText(
      fragment.requireContext(),
      R.string.StoriesStrip_couldnt_load_story,
      Toast.LENGTH_SHORT,
    ).show()
  }
}
