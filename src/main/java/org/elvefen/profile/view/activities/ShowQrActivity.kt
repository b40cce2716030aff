package org.elvefen.profile.view.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.koin.android.ext.android.get
import org.elvefen.profile.viewmodel.ShowQrViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityShowQrBinding

/**
 * Shows a link (a profile or a post) as a QR code with the link under it. A tap on the code
 * switches to the next of its colours.
 */
class ShowQrActivity : AppCompatActivity() {

    private val viewModel: ShowQrViewModel = get()
    private lateinit var binding: ActivityShowQrBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShowQrBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.qr.setOnClickListener { viewModel.changeColorId() }

        viewModel.getText().observe(this) { render() }
        viewModel.getColorId().observe(this) { render() }
        viewModel.setText(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    private fun render() {
        val text = viewModel.getText().value ?: return
        val colorId = viewModel.getColorId().value ?: 0
        binding.url.text = text
        if (text.isEmpty()) return
        val color = ContextCompat.getColor(this, QR_COLORS[colorId.coerceIn(QR_COLORS.indices)])
        binding.qr.setImageBitmap(encode(text, color))
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val QR_SIZE_PX = 720

        private val QR_COLORS = intArrayOf(
            R.color.qr_color_0,
            R.color.qr_color_1,
            R.color.qr_color_2,
            R.color.qr_color_3,
            R.color.qr_color_4,
        )

        fun newIntent(context: Context, url: String): Intent =
            Intent(context, ShowQrActivity::class.java).putExtra(EXTRA_URL, url)

        /** The QR code of text, its dark modules in color on white, with a quiet zone. */
        fun encode(text: String, color: Int, size: Int = QR_SIZE_PX): Bitmap {
            val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    pixels[y * matrix.width + x] = if (matrix.get(x, y)) color else Color.WHITE
                }
            }
            return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        }
    }
}
