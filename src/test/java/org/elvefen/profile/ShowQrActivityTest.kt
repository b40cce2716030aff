package org.elvefen.profile

import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.elvefen.profile.view.activities.ShowQrActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job W2: the QR code shown for a profile link reads back as that link, in the chosen colour. */
@RunWith(RobolectricTestRunner::class)
class ShowQrActivityTest {
  @Test
  fun qrCodeDecodesToTheProfileLink() {
    val url = "https://share.example/users/anna"
    val color = Color.rgb(0x1A, 0x73, 0xE8)
    val bitmap = ShowQrActivity.encode(url, color, 300)
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    assertTrue(pixels.all { it == color || it == Color.WHITE } && pixels.any { it == color })

    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
  }
}
