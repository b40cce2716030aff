/*
 * Shows one sticker search result as a list row and turns a tap on it into a search history entry.
 * bind stores the StickerSearchModel and switches on the cover's StickerType. WEBP covers load
 * into the image view through Glide. TGS covers play in the lottie view through the TGS loader,
 * using one RLottieDrawable that each holder creates once. onClick reads the stored model, so a
 * tap produces nothing until bind has run. onViewRecycled clears the lottie view's drawable.
 */
package org.elvefen.sticker_store.adapter.vh

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.StickerSearchHistoryData
import org.elvefen.request.models.StickerType
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.StickerSearchModel
import org.elvefen.sticker_store.views.interfaces.StickerSearchViewCallback
import org.telegram.ui.Components.RLottieDrawable
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemStickerSearchResultBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class StickerSearchVh(
    private val binding: ItemStickerSearchResultBinding,
    val callback: BaseStickerInterface?,
    private val glide: GlideRequests?,
    private val tgsLoader: TGSRequestManager?
) : BaseStickerViewHolder(binding), View.OnClickListener {

    /**
     * Set by bind and read by onClick; while it is null, a tap returns without calling back.
     */
    private var model: StickerSearchModel? = null


    init {
        binding.container.setOnClickListener(this)
    }

    /**
     * 70 dp converted to pixels for this context, used as both width and height of the drawable.
     */
    private val lottieSize = AndroidUtilities.newDp(itemView.context, 70F)
    /**
     * Created once per holder and handed to the loader on every TGS bind instead of being
     * recreated.
     */
    private var stickerLottieDrawable = RLottieDrawable(
        lottieSize,
        lottieSize,
        false
    )

    override fun bind(
        item: StickerViewItem,
        position: Int
    ) {
        when (item) {
            is StickerSearchModel -> {
                model = item

                // If fromValue gives null, both views keep the visibility that the previous bind
                // set.
                when (StickerType.fromValue(item.sticker?.cover?.type)) {
                    StickerType.WEBP -> {
                        binding.lottie.visibility = View.GONE
                        binding.image.visibility = View.VISIBLE
                        glide?.let {
                            // The `?: return` leaves bind when the cover URL is null, after the
                            // visibility has already been switched.
                            bindImage(
                                it,
                                binding.image,
                                item.sticker?.cover?.url ?: return
                            )
                        }
                    }

                    StickerType.TGS -> {
                        binding.lottie.visibility = View.VISIBLE
                        binding.image.visibility = View.GONE

                        // toString on a null name yields the text "null", so the loader always
                        // gets a non-null name.
                        tgsLoader?.load(item.sticker?.cover?.url ?: return, item.sticker?.name.toString())
                            ?.into(stickerLottieDrawable, binding.lottie)
                    }

                    null -> {}
                }
            }
        }
    }

    override fun changeAccessStatus(accessStatus: Int?, position: Int) {

    }

    override fun viewType(): Int = StickerViewItem.STICKER_SEARCH_RESULT

    private fun bindImage(
        glide: GlideRequests,
        view: AppCompatImageView,
        image: String
    ) {
        // Caches the image on disk with DiskCacheStrategy.ALL and shows the emoji hint drawable if
        // the load fails.
        glide.load(image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_fluent_emoji_hint_48_regular)
            .into(view)
    }

    override fun onViewRecycled() {
        binding.lottie.clearAnimationDrawable()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.container -> {
                // Only a callback that also implements StickerSearchViewCallback receives taps;
                // any other callback ignores them.
                if (callback is StickerSearchViewCallback) {
                     // Each `?: return` drops the tap silently if the model or its id, title or
                     // name is null; insertedTime is the current wall-clock time in milliseconds.
                     val stickerSearchHistoryData = StickerSearchHistoryData(
                         id = model?.sticker?.id ?: return,
                         title = model?.sticker?.title ?: return,
                         name = model?.sticker?.name ?: return,
                         insertedTime = System.currentTimeMillis()
                    )

                    callback.onSearchItemPressed(stickerSearchHistoryData)
                }
            }
        }
    }

}
