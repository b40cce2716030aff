/*
 * Opens a single post screen. The companion's newIntent packs a content source and origin into
 * intent extras, and onCreate reads them back to build PostFragment inside the fragment container.
 * The toolbar's navigation button just finishes the activity.
 */
package org.elvefen.posts_v2

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.android.material.appbar.MaterialToolbar

import org.elvefen.domain.model.ContentSource
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.events.taxonomy.contentOriginOf
import org.elvefen.events.taxonomy.withContentOrigin
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

/**
 * Container Activity that hosts PostFragment.
 * Accepts source via intent extras.
 */
class PostActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it here would throw away that restored state.
        if (savedInstanceState == null) {
            val source = parseSource()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PostFragment.newInstance(source, contentOriginOf(intent.extras)))
                .commit()
        }

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    private fun parseSource(): ContentSource =
        ContentSource.fromBundle(intent.extras)

    companion object {
        /**
         * Build an intent that opens PostActivity with the given source and origin.
         */
        fun newIntent(
            context: Context,
            source: ContentSource = ContentSource.Recommendations,
            origin: ContentOrigin = ContentOrigin.UNKNOWN
        ): Intent {
            // The origin is merged into the source's bundle, so parseSource and contentOriginOf
            // can both read from the same intent.extras.
            return Intent(context, PostActivity::class.java).apply {
                putExtras(source.toBundle().withContentOrigin(origin))
            }
        }
    }
}
