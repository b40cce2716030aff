/*
 * Binds one profile pager page: a grid list, an empty-state layout, a loading bar and a
 * gift-hiding switch. Taps, reaching the end of the list and switch changes are passed on to the
 * CallBack. onViewCreated must run first: it looks up the views and installs a three-column grid
 * with a posts adapter, and for the gift list type it swaps in a gift adapter. onDestroyView sets
 * every view and adapter field to null, so later calls through them do nothing. While a post is
 * uploading it takes the first slot, so click and removal positions are shifted by one.
 */
package org.elvefen.profile.view.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.elvefen.base.ui.components.RecyclerListView
import org.elvefen.base.ui.components.post.PostViewType
import org.elvefen.billing.adapters.GiftListItemDecoration
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.Post
import org.elvefen.postuploader.models.UploadingPostItem
import org.elvefen.profile.adapters.GiftAdapter
import org.elvefen.profile.adapters.PostsAdapter
import org.elvefen.request.models.Gift
import org.elvefen.request.models.MembershipType
import org.elvefen.utils.view.ItemOffsetDecoration
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.visible

class ProfilePagerFragmentViewHolder(
    val callBack: CallBack,
    val membershipTypes: ArrayList<MembershipType>?,
    private var isSelf: Boolean?
) : RecyclerListView.OnItemClickListener {

    interface CallBack {
        fun onGiftClick(data: Gift?, membershipType: ArrayList<MembershipType>?)
        fun onItemClick(postId: Long, items: ArrayList<Post>?, position:Int)
        fun onPaginationCallBack(totalItem: Int, lastVisibleItem: Int)
        fun updateGiftsVisibility(isChecked: Boolean)
    }
    var giftAdapter: GiftAdapter? = null
    var hideSwitch: MaterialSwitch? = null

    private var loadingView: LinearProgressIndicator? = null
    private var recyclerView: RecyclerListView? = null
    private var adapter: PostsAdapter? = null
    private var emptyState: LinearLayout? = null
    fun onViewCreated(view: View,viewType:PostViewType) {
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyState = view.findViewById(R.id.empty_state)



        loadingView = view.findViewById(R.id.loading)
        hideSwitch = view.findViewById(R.id.hide_gifts)

        // The scroll listener reads counts from this manager, so a gift adapter swapped in below
        // is measured through it as well.
        val manager = GridLayoutManager(view.context, 3)
        recyclerView?.layoutManager = manager
        val spacingDecoration = ItemOffsetDecoration(view.context, R.dimen.item_offset)
        recyclerView?.addItemDecoration(spacingDecoration)
        adapter = PostsAdapter(view.context,viewType)
        recyclerView?.adapter = adapter

        // The posts adapter stays in its field after being replaced here, so the post methods
        // still change it even though it is not shown. Both decorations remain attached.
        if (viewType==PostViewType.GiftList) {
            giftAdapter =
                GiftAdapter(membershipTypes,isSelf)
            recyclerView?.adapter = giftAdapter


            val spacingDecoration = GiftListItemDecoration(view.context)
            recyclerView?.addItemDecoration(spacingDecoration)
            hideSwitch?.visibility = View.VISIBLE

            hideSwitch?.setOnCheckedChangeListener { _, isChecked ->
                callBack.updateGiftsVisibility(isChecked)
            }
        }

        recyclerView?.onItemClickListener=this
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls are checked. Pagination fires once the final item is
                // visible: with 30 items, lastVisibleItem 29 meets 29 >= 30 - 1.
                if (dy > 0) {
                    val totalItemCount = manager.itemCount
                    val lastVisibleItem = manager.findLastVisibleItemPosition()

                    if (totalItemCount > 0 && lastVisibleItem >= 0 && lastVisibleItem < totalItemCount) {
                        // Gift lists pass the id of the gift at that position instead of its
                        // index. The id falls back to 0 when there is no gift there.
                        val lastVisibleId = giftAdapter?.items?.getOrNull(lastVisibleItem)?.id ?: 0
                        if (lastVisibleItem >= totalItemCount - 1) {
                            if (viewType==PostViewType.GiftList) {
                                callBack.onPaginationCallBack(totalItem = totalItemCount, lastVisibleItem = lastVisibleId)
                            } else callBack.onPaginationCallBack(totalItem = totalItemCount, lastVisibleItem = lastVisibleItem)
                        }
                    }
                }
            }
        })
    }

    fun updateUploadingPost(item: UploadingPostItem) {
        // An empty list would be hidden behind the empty state, so the list is shown before the
        // uploading item is added.
        if (adapter?.itemCount == 0)
            emptyOrData(false)

        // The list jumps to the top only when an uploading item is first added, not when an
        // existing one is updated.
        if (adapter?.hasUploadingPost()==false)
            recyclerView?.scrollToPosition(0)
        adapter?.setUploadingPost(item)

    }

    fun removeUploadingPost() {
        adapter?.removeUploadingPost()
    }

    fun hasUploadingPost(): Boolean {
        return adapter?.hasUploadingPost() == true
    }

    fun onDestroyView() {
        recyclerView = null
        adapter = null
        loadingView = null
        hideSwitch = null
        emptyState = null
        giftAdapter = null
    }

    @SuppressLint()
    fun setAdapterData() {
        adapter?.items?.clear()
        adapter?.notifyDataSetChanged()
    }

    @SuppressLint()
    fun setGiftAdapterData() {
        giftAdapter?.items?.clear()
        giftAdapter?.notifyDataSetChanged()
    }

    @SuppressLint()
    fun submitGiftList(data: ArrayList<Gift>, replace: Boolean = false) {
        if (replace) {
            giftAdapter?.items?.clear()
            giftAdapter?.items?.addAll(data)
            giftAdapter?.notifyDataSetChanged()
        } else {
            val previousGiftCount = giftAdapter?.itemCount ?: 0
            giftAdapter?.items?.addAll(data)
            giftAdapter?.notifyItemRangeInserted(previousGiftCount, data.size)
        }
    }

    @SuppressLint()
    fun submitList(data: ArrayList<Post>, replace: Boolean = false) {

        if (replace) {
            adapter?.items?.clear()
            adapter?.items?.addAll(data)
            adapter?.notifyDataSetChanged()

        } else {
            // The insert start is the adapter's itemCount read before the items are added.
            val previousGiftCount = adapter?.itemCount ?: 0
            adapter?.items?.addAll(data)
            adapter?.notifyItemRangeInserted(previousGiftCount, data.size)
        }
    }

    fun emptyOrData(isEmpty: Boolean) {
        emptyState?.visible = isEmpty
        recyclerView?.visible = !isEmpty
    }

    fun loadingState(isLoading: Boolean) {
        loadingView?.visible = isLoading
    }

    override fun onItemClick(view: View?, position: Int) {
        // Post items take priority. A click is treated as a gift click only when the posts adapter
        // has no items.
        if (adapter?.items.isNullOrEmpty().not()) {
            if (position==0 && adapter?.hasUploadingPost()==true)
                return
            // the uploading post occupies the first slot of the list
            val correctPosition = if (adapter?.hasUploadingPost()==true)
                position - 1
            else
                position

            if (correctPosition >= 0 && correctPosition < (adapter?.items?.size ?: 0))
                adapter?.items?.getOrNull(correctPosition)?.let { callBack.onItemClick(it.id,adapter?.items,correctPosition) }
            return
        }

        giftAdapter?.items?.getOrNull(position)?.let { callBack.onGiftClick(it,membershipTypes) }
    }

    fun removeDeletedPosts(store: ContentStateStore) {
        val postsAdapter = adapter ?: return
        val uploadingOffset = if(postsAdapter.hasUploadingPost()) 1 else 0
        val items = postsAdapter.items
        // Walking backwards means a removal never shifts the indexes still to be visited. The
        // notified position adds the uploading offset, so index 4 is reported as 5 while an upload
        // is shown.
        for (i in items.lastIndex downTo 0) {
            if (store.isDeleted(items[i].id)) {
                items.removeAt(i)
                postsAdapter.notifyItemRemoved(i + uploadingOffset)
            }
        }
    }
}
