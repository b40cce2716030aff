/*
 * Shows one sticker category in a four-column grid and asks the view model for more stickers as
 * the user scrolls. The category id and title come from the intent that newIntent builds. The
 * first request is sent at the end of onCreate. Each later request comes from the scroll listener.
 * Each value of the view model's stickers LiveData is appended to the adapter. The loading
 * LiveData drives the spinner and also stops the listener from asking twice while a request runs.
 */
package org.elvefen.stickers.views.activites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.request.models.StickersWithCategory
import org.elvefen.stickers.adapters.StickerWithCategoryAdapter
import org.elvefen.stickers.viewmodels.StickersByCategoryViewModel
import org.thoughtcrime.securesms.databinding.ActivityStickersByCategoryBinding
import org.thoughtcrime.securesms.util.setVisible

/**
 * All stickers of one category in a grid, loaded a page at a time as the grid scrolls to its end.
 */
class StickersByCategoryActivity : AppCompatActivity(), KoinComponent {

    /**
     * Set in onCreate before any view is used; reading it earlier throws.
     */
    private lateinit var binding: ActivityStickersByCategoryBinding
    private val adapter = StickerWithCategoryAdapter.StickerStripAdapter()
    /**
     * Resolved from Koin when the activity object is built, before onCreate runs.
     */
    private val viewModel: StickersByCategoryViewModel = get()
    /**
     * Lazy because the intent can only be read once the activity is attached. It is first read in
     * onCreate. A missing extra gives category 0.
     */
    private val categoryId by lazy { intent.getIntExtra(EXTRA_CATEGORY_ID, 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStickersByCategoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        binding.toolbar.title = intent.getStringExtra(EXTRA_TITLE)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // The layout manager is kept in a local so the scroll listener can ask it for the last
        // visible position.
        val manager = GridLayoutManager(this, COLUMNS)
        binding.recycler.layoutManager = manager
        binding.recycler.adapter = adapter
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // A positive dy means the grid scrolled down. Upward scrolls and layout passes with no
            // movement never request a page.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for once the last sticker shows and no load is running.
                if (dy > 0 && viewModel.loading.value != true &&
                    manager.findLastVisibleItemPosition() >= adapter.itemCount - 1
                ) {
                    viewModel.getStickersByCategory(categoryId)
                }
            }
        })

        // Pages are appended, not swapped in, so each emitted value must hold only the new
        // stickers. A full list would show earlier stickers twice.
        viewModel.stickers.observe(this) { page -> adapter.append(page) }
        viewModel.loading.observe(this) { loading -> binding.loading.setVisible(loading) }

        // Asks for the first page on every onCreate, including when the activity is recreated.
        viewModel.getStickersByCategory(categoryId)
    }

    companion object {
        private const val EXTRA_CATEGORY_ID = "category_id"
        private const val EXTRA_TITLE = "title"
        private const val COLUMNS = 4

        /**
         * Packs the two extras that onCreate reads back: the category id for paging and the title
         * for the toolbar.
         */
        fun newIntent(context: Context, category: StickersWithCategory): Intent =
            Intent(context, StickersByCategoryActivity::class.java)
                .putExtra(EXTRA_CATEGORY_ID, category.categoryId)
                .putExtra(EXTRA_TITLE, category.title)
    }
}
