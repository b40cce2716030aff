/*
 * Writes the same Lottie JSON to a gzipped .tgs file and to a plain .json file, checks that
 * `TGSLoader.loadJson` returns identical text for both, then builds RLottieDrawables to check
 * their size and end frame.
 */
package org.telegram.ui.Components

import java.io.File
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TGS stickers are gzip-compressed Lottie JSON: the loader unzips them and the drawable plays them. */
@RunWith(RobolectricTestRunner::class)
class TGSLoaderTest {
  /**
   * The values w=100, h=80 and op=60 are what the size and end-frame assertions below expect.
   */
  private val json = """{"v":"5.5.2","fr":30,"ip":0,"op":60,"w":100,"h":80,"layers":[]}"""

  @Test
  fun gzippedAndPlainStickersLoadAsTheSameAnimation() = runBlocking {
    val tgs = File.createTempFile("sticker", ".tgs").apply { GZIPOutputStream(outputStream()).use { it.write(json.toByteArray()) } }
    val plain = File.createTempFile("sticker", ".json").apply { writeText(json) }
    assertEquals(json, TGSLoader.loadJson(tgs.path).getOrThrow())
    assertEquals(json, TGSLoader.loadJson(plain.path).getOrThrow())

    // With width and height 0, the drawable is expected to take the JSON's 100x80. The (70, 70)
    // drawable keeps 70 whatever the JSON says.
    val ownSize = RLottieDrawable(TGSLoader.loadJson(tgs.path).getOrThrow(), "sticker", 0, 0, false, null)
    assertEquals(100, ownSize.intrinsicWidth)
    assertEquals(80, ownSize.intrinsicHeight)
    val fixed = RLottieDrawable(70, 70, false).apply { setJson(json, "sticker") }
    assertEquals(70, fixed.intrinsicWidth)
    assertEquals(60f, fixed.composition.endFrame, 0.02f)
  }
}
