/*
 * Hosts the reels feed in its own screen. newIntent packs a ContentSource bundle and a
 * ContentOrigin into the intent extras, and onCreate reads both back to build ReelsFragment in
 * fragment_container. The window draws behind the system bars, so inset listeners pad the root and
 * the back button.
 */
package org.elvefen.reels

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.domain.model.ContentSource
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.events.taxonomy.contentOriginOf
import org.elvefen.events.taxonomy.withContentOrigin
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

class ReelsActivity : BaseActivity() {

    companion object {
        /**
         * @param source   откуда пришёл вход в ленту.
         * @param origin   UI/entry-точка открытия, параллельно `source`.
         *   Пишется в intent-extras через [withContentOrigin].
         *   Дефолт [ContentOrigin.UNKNOWN].
         */
        fun newIntent(
            context: Context,
            source: ContentSource = ContentSource.ReelsRecommendations,
            origin: ContentOrigin = ContentOrigin.UNKNOWN
        ): Intent {
            val intent = Intent(context, ReelsActivity::class.java)
            // Origin is merged into the source bundle so both travel in one extras set, which
            // onCreate reads back through fromBundle and contentOriginOf.
            intent.putExtras(source.toBundle().withContentOrigin(origin))
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_reels)

        val root = findViewById<View>(R.id.main)
        val backButton = findViewById<AppCompatImageView>(R.id.ic_back)

        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding is set fresh on each pass: only the bottom is padded, by the system bar
            // inset plus dp(10f), and left, right and top are zeroed.
            v.setPadding(0, 0, 0, systemBars.bottom + AndroidUtilities.dp(10f))

            insets
        }

        ViewCompat.setOnApplyWindowInsetsListener(backButton) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The base is paddingLeft, not paddingTop, so repeated inset passes do not stack: a
            // top inset of 63 with paddingLeft 12 always gives 75.
            v.updatePadding(top = systemBars.top + v.paddingLeft)
            insets
        }

        backButton.setOnClickListener {
            finish()
        }

        // On recreation the fragment manager restores the existing fragment, so replacing it again
        // would throw away its state.
        if (savedInstanceState == null) {
            val source = parseSource()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ReelsFragment.newInstance(source, contentOriginOf(intent.extras)))
                .commit()
        }
    }

    private fun parseSource(): ContentSource =
        ContentSource.fromBundle(intent.extras)

    override fun handlesOwnInsets(): Boolean = true
}
