/*
 * Inflates `bottomsheet_block` through its generated binding, then checks a formatted string
 * resource and the binding's typed `rv` field and its id.
 */
package org.thoughtcrime.securesms

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.thoughtcrime.securesms.databinding.BottomsheetBlockBinding

/** The resource path: aapt's resource APK, R and the generated view bindings, as Robolectric loads them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
  @Test
  fun layoutInflatesThroughItsBinding() {
    val context = RuntimeEnvironment.getApplication()
    val binding = BottomsheetBlockBinding.inflate(LayoutInflater.from(context))
    // `block_user_title` takes one argument, which must appear where the expected English text
    // puts the name.
    binding.title.text = context.getString(R.string.block_user_title, "anna")
    assertEquals("Block anna?", binding.title.text.toString())
    // `rv` must be a RecyclerView carrying `R.id.rv`, tying the binding to the same R class.
    assertTrue(binding.rv is RecyclerView)
    assertEquals(R.id.rv, binding.rv.id)
  }
}
