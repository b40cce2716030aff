/*
 * Shows the sticker categories in a vertical list. onCreate starts the load, and its observers
 * append the published categories to the adapter and toggle the loading view. A tap on a row's
 * "see all" label opens that category's screen. onDestroy empties both the view model's list and
 * the adapter's items.
 */
package org.elvefen.stickers.views.activites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.me.R
import org.elvefen.stickers.adapters.StickerWithCategoryAdapter
import org.elvefen.stickers.viewmodels.StickersViewModel
import org.thoughtcrime.securesms.databinding.ActivityAddStickerBinding
import org.thoughtcrime.securesms.util.setVisible

class StickerActivity() : AppCompatActivity(), KoinComponent {

    private lateinit var binding: ActivityAddStickerBinding
    private var adapter : StickerWithCategoryAdapter = StickerWithCategoryAdapter()
    /**
     * Resolved from Koin when the activity object is constructed, before onCreate runs.
     */
    private val viewModel : StickersViewModel = get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAddStickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.hide()

        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        // Called before the observers are attached. LiveData keeps the last posted value, so a
        // result that arrives first is still delivered once observe is called.
        viewModel.loadStickersWithCategory()

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter

        viewModel.stickersWithCategory.observe(this){data ->
            data?.let {
                adapter.items.addAll(data)
                adapter.notifyItemRangeInserted(0 , data.size)
            }
        }

        viewModel.loading.observe(this){loading ->
            binding.loading.setVisible(loading)
        }

        // Taps are compared against the see_all view's left and top edges and its measured size,
        // so taps elsewhere on the row do nothing. The position then indexes adapter.items.
        binding.recycler.setOnItemClickListener { view, position, x, y ->
            val seeAll: TextView = view.findViewById(R.id.see_all)

            // Only react when the touch point falls inside the "see all" label
            if (seeAll.left < x && seeAll.measuredWidth + seeAll.left > x &&
                seeAll.top < y && seeAll.measuredHeight + seeAll.top > y) {
                val item = adapter.items[position]
                startActivity(StickersByCategoryActivity.newIntent(this@StickerActivity , item))
            }
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        viewModel.stickersWithCategory.value?.clear()
        adapter.items.clear()
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, StickerActivity::class.java)
        }
    }
}
