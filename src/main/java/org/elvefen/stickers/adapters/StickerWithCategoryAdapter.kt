/*
 * Lists sticker categories, each row holding its own horizontal strip of stickers. The outer
 * adapter reads only the public items list. CategoryVh binds a category by handing its stickers to
 * the StickerStripAdapter it owns. The strip adapter keeps its own copy of the stickers and can
 * replace it with submit or extend it with append. Each strip cell loads its sticker image through
 * Glide.
 */
package org.elvefen.stickers.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import org.elvefen.request.models.Sticker
import org.elvefen.request.models.StickersWithCategory
import org.thoughtcrime.securesms.databinding.ItemStickerCategoryBinding
import org.thoughtcrime.securesms.databinding.ItemStickerCategoryStickerBinding

/**
 * Sticker categories, one row each: the title, a "see all" label and the category's first
 * stickers in a horizontal strip. The screen fills [items] and notifies the adapter itself.
 */
class StickerWithCategoryAdapter : RecyclerView.Adapter<StickerWithCategoryAdapter.CategoryVh>() {

    /**
     * Public and mutable. The adapter never notifies for changes to it, so whoever edits it must
     * do that.
     */
    val items = ArrayList<StickersWithCategory>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryVh =
        CategoryVh(ItemStickerCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: CategoryVh, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class CategoryVh(private val b: ItemStickerCategoryBinding) : RecyclerView.ViewHolder(b.root) {
        /**
         * One strip adapter per holder, reused across binds. Each bind replaces its contents
         * through submit.
         */
        private val stickers = StickerStripAdapter()

        init {
            // The strip scrolls horizontally inside the vertical category list.
            b.stickers.layoutManager = LinearLayoutManager(b.root.context, LinearLayoutManager.HORIZONTAL, false)
            b.stickers.adapter = stickers
        }

        fun bind(item: StickersWithCategory) {
            b.title.text = item.title
            // A category with null stickers shows an empty strip.
            stickers.submit(item.stickers.orEmpty())
        }
    }

    /**
     * The stickers of one category; also the grid of the category screen.
     */
    class StickerStripAdapter : RecyclerView.Adapter<StickerStripAdapter.StickerVh>() {
        private val stickers = ArrayList<Sticker>()

        /**
         * The data is copied into the adapter's own list, so later changes to the caller's list do
         * not show until the next submit.
         */
        fun submit(data: List<Sticker>) {
            stickers.clear()
            stickers.addAll(data)
            notifyDataSetChanged()
        }

        fun append(data: List<Sticker>) {
            // The start index is taken before adding. With 10 stickers and 5 appended, rows 10 to
            // 14 are reported as inserted.
            val start = stickers.size
            stickers.addAll(data)
            notifyItemRangeInserted(start, data.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerVh =
            StickerVh(ItemStickerCategoryStickerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: StickerVh, position: Int) {
            val sticker = stickers[position]
            // The emoji serves as the image's accessibility description.
            holder.b.sticker.contentDescription = sticker.emoji
            // Glide.with on the view ties the load to the view's lifecycle. A new load into a
            // recycled view replaces the previous request.
            Glide.with(holder.b.sticker).load(sticker.url).into(holder.b.sticker)
        }

        override fun getItemCount(): Int = stickers.size

        class StickerVh(val b: ItemStickerCategoryStickerBinding) : RecyclerView.ViewHolder(b.root)
    }
}
