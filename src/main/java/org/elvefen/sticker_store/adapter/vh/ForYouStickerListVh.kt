/*
 * Shows one horizontal section of the For You store page: a title, a lowercased "see all" link and
 * a nested StickerAdapter listing the section's items. The nested adapter is built once per holder
 * from the same callback, Glide and TGS loader, and each bind passes it the section's items
 * through submitData. Tapping see all maps the section title back to a StickerCollectionType by
 * comparing it with localized strings, so the title text also serves as the section key.
 */
package org.elvefen.sticker_store.adapter.vh

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Locale
import org.elvefen.request.models.StickerCollectionType
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.base.BaseStickerInterface
import org.elvefen.sticker_store.base.BaseStickerViewHolder
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.models.ForYouStickersModel
import org.elvefen.sticker_store.views.interfaces.ForYouStickersCallback
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemForYouStickerListBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class ForYouStickerListVh(
    private val b:  ItemForYouStickerListBinding,
    private val callback: BaseStickerInterface,
    glide: GlideRequests?,
    tgsLoader: TGSRequestManager?,
) : BaseStickerViewHolder(b),
    View.OnClickListener {

    private var adapter : StickerAdapter = StickerAdapter(
        StickerAdapter.StickerAdapterParams(
            callback = callback,
            glide = glide,
            tgsLoader = tgsLoader,
        )
    )

    /**
     * Read once at construction; bind lowercases it with the device's default locale on each call.
     */
    private var seeAll = b.root.context.getString(R.string.ConversationSettingsFragment__see_all)
    private var model: ForYouStickersModel? = null
    init {
        b.seeAll.setOnClickListener(this)
        b.items.adapter = adapter
        b.items.layoutManager = LinearLayoutManager(
            b.root.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        // With no item animator, each submitData replaces the list without change animations.
        b.items.itemAnimator = null
    }

    override fun bind(item: StickerViewItem, position: Int) {
        if (item is ForYouStickersModel) {
            val _model = item
            // Stored so onClick can read the title of the section last bound to this holder.
            model = _model
            b.title.text = model!!.title
            b.seeAll.text = seeAll.lowercase(Locale.getDefault())
            adapter.submitData(model!!.items)
        }
    }

    override fun viewType(): Int {
        return 6
    }

    override fun changeAccessStatus(accessStatus: Int?, position: Int) {

    }

    override fun onViewRecycled() {

    }

    override fun onClick(v: View?) {
        // The callback must also implement ForYouStickersCallback; otherwise taps on see all are
        // ignored.
        if (v?.id == b.seeAll.id && callback is ForYouStickersCallback) {
            model?.let {
                // A title matching neither string sends nothing. A title equal to R.string.popular
                // sends StickerCollectionType.Popular.ordinal, so the receiver depends on that
                // enum's declaration order.
                if (it.title == b.root.context.getString(R.string.new_category)) {
                    callback.onSeeAllBtnPressed(StickerCollectionType.NEW.ordinal)
                }
                else if (it.title == b.root.context.getString(R.string.popular)) {
                    callback.onSeeAllBtnPressed(StickerCollectionType.Popular.ordinal)
                }
            }
        }
    }
}
