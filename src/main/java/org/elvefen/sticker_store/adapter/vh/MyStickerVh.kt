/*
 * Shows one of the user's own sticker packs as a recycler row with a cover, title, author, lock
 * badge and an action button. bind ignores any item that is not MyStickers. For a MyStickers item
 * it keeps the item and position, then draws the cover either as a TGS Lottie animation through
 * the TGS loader or as a WEBP image through Glide. Taps go through onClick to the shared callback:
 * the action button reports the sticker id for deletion, and the row reports the pack name. When
 * the holder is recycled, onViewRecycled clears the Lottie view's drawable.
 */
package org.elvefen.sticker_store.adapter.vh

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy

import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.StickerPackType
import org.elvefen.request.models.StickerType
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.MyStickers
import org.telegram.ui.Components.RLottieDrawable
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemFreeStickerBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class MyStickerVh(
    private val binding: ItemFreeStickerBinding,
    private val callback: BaseStickerInterface,
    private val glide: GlideRequests?,
    private val tgsLoader: TGSRequestManager?,
    private val isPremiumUser: Boolean,
): BaseStickerViewHolder(binding), View.OnClickListener {
    private var model: MyStickers? = null
    private var position: Int? = null
    /**
     * The action button's colour, label and icon are resolved once per holder at construction and
     * reapplied on every bind, instead of being looked up for each item.
     */
    private var bgColor: Int = ResourcesCompat.getColor(
        binding.root.resources,
        R.color.button_red_color,
        null
    )
    private var actionText: String = binding.root.context.getString(R.string.delete)
    private var deleteIcon: Drawable? = AppCompatResources.getDrawable(
        binding.root.context,
        R.drawable.ic_fluent_delete_16_regular
    )
    private var whiteColor: Int = ResourcesCompat.getColor(
        binding.root.resources,
        R.color.link_background_light_color,
        null
    )



    /**
     * The 70 dp size is converted to pixels, and this one drawable is built at that size and
     * reused by every TGS load into this holder.
     */
    private val lottieSize: Int = AndroidUtilities.newDp(itemView.context, 70f)

    private  var stickerLottieDrawable: RLottieDrawable = RLottieDrawable(lottieSize, lottieSize, false)

    init {
        binding.action.setOnClickListener(this)
        binding.root.setOnClickListener(this)
    }

    override fun bind(item: StickerViewItem, position: Int) {
        if (item is MyStickers) {
            this.model = item
            this.position = position
            val url = item.sticker.cover?.url
            // Hide all three views first so a recycled holder shows no leftover cover or lock from
            // its previous item. At most one view is then made visible, based on the cover URL and type.
            binding.lockedIcon.visibility = View.GONE
            binding.sticker.visibility = View.GONE
            binding.lottie.visibility = View.GONE
            // If the URL is null or empty, or the cover type is neither TGS nor WEBP, no cover
            // view is made visible and the row shows no image.
            if (!url.isNullOrEmpty()) when(StickerType.fromValue(item.sticker.cover.type)){
                StickerType.TGS -> {
                    binding.lottie.visibility = View.VISIBLE
                    item.sticker.cover.url?.let {
                        tgsLoader?.load(
                            it,
                            item.sticker.name.toString()
                        )?.into(
                            stickerLottieDrawable,
                            binding.lottie
                        )
                    }
                }
                StickerType.WEBP -> {
                    binding.sticker.visibility = View.VISIBLE
                    glide?.bindImage(binding.sticker, url)
                }
                else -> {

                }
            }
            // The lock badge is shown only for a Premium pack when the user is not premium. For
            // any other pack type it stays hidden because of the reset above.
            if (StickerPackType.fromValue(item.sticker.packType) == StickerPackType.Premium){
                if (isPremiumUser){
                    binding.lockedIcon.visibility = View.GONE
                } else{
                    binding.lockedIcon.visibility = View.VISIBLE
                }
            }
            binding.title.text = item.sticker.title
            binding.author.text = item.sticker.name
            binding.action.backgroundTintList =
                ColorStateList.valueOf(bgColor)
            binding.action.text = actionText
            binding.action.setTextColor(whiteColor)
            binding.action.icon = deleteIcon
        }
    }

    /**
     * DiskCacheStrategy.ALL keeps the downloaded data on disk, and if the load fails the view
     * shows the emoji hint drawable instead.
     */
    private fun GlideRequests.bindImage(view: AppCompatImageView, image: String) {
        load(view.context)
            .load(image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_fluent_emoji_hint_48_regular)
            .into(view)
    }

    override fun viewType(): Int {
        return 7
    }

    /**
     * After this, the next TGS bind loads into stickerLottieDrawable again.
     */
    override fun onViewRecycled() {
        binding.lottie.clearAnimationDrawable()
    }

    override fun onClick(v: View?) {
        // The delete callback fires only while adapterPosition is valid, so a tap on a holder that
        // no longer maps to an adapter item is dropped. The row-tap branch below has no such check
        // and only needs a non-null pack name.
        if (v != null && v.id == binding.action.id) {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                model?.run {
                    callback.onDeleteBtnPressed(sticker.id)
                }
            }
        }
        if (v != null && v.id == binding.root.id) {
            model?.sticker?.name?.let {
                callback.onStickerPackPressed(it)
            }
        }
    }

    override fun changeAccessStatus(accessStatus: Int?, position: Int) {}
}
