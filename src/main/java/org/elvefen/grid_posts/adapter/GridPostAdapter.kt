/*
 * Feeds a RecyclerView grid whose row 0 is always a services header and whose following rows are
 * posts, with row n showing posts[n - 1]. While there are no posts, 18 placeholder rows follow the
 * header. Posts are appended by setData, replaced or cleared wholesale, or pruned against
 * ContentStateStore. Recommended users are kept separately and rendered by the header holder,
 * whose instance is remembered so removals can reach it directly. Every fifth post row alternately
 * becomes a big cell.
 */
package org.elvefen.grid_posts.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.Post
import org.elvefen.grid_posts.GridServicesCallback
import org.elvefen.grid_posts.vh.GridBaseViewHolder
import org.elvefen.grid_posts.vh.GridPostViewHolder
import org.elvefen.grid_posts.vh.GridServicesViewHolder
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.RecommendationUser
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.ApplicationContext
import org.thoughtcrime.securesms.R

class GridPostAdapter(
    private var callback: GridServicesCallback?,
    private val userItemCallBack: UserItemCallBack
) :
    RecyclerView.Adapter<GridBaseViewHolder>() {
    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_ITEM_BIG = 1
        const val TYPE_ITEM_HEADER = 2

        private const val HEADER_ITEM_COUNT = 1
        private const val SHIMMER_ITEM_COUNT = 18
    }

    private val posts = mutableListOf<Post>()
    /**
     * Screen width in pixels, read once at construction and handed to each post holder.
     */
    private var windowWidth = ApplicationContext.applicationContext.resources.displayMetrics.widthPixels


    private val userRecommendations = mutableListOf<UserViewItem>()
    private var headerHolder: GridServicesViewHolder? = null

    init {
        setHasStableIds(true)
    }

    /**
     * The header and placeholder rows get negative ids, -position - 1, so header is -1 and
     * placeholder row 3 is -4; post rows use the post id.
     */
    override fun getItemId(position: Int): Long =
        if (position == 0 || posts.isEmpty()) -position.toLong() - 1
        else posts[position - 1].id


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridBaseViewHolder {
        val mLayoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_ITEM_HEADER) {
            val view = mLayoutInflater.inflate(R.layout.item_grid_services, parent, false)
            val holder = GridServicesViewHolder(view, callback, userItemCallBack)
            headerHolder = holder
            holder
        } else {
            val view =
                mLayoutInflater.inflate(R.layout.grid_post_item, parent,false)
            GridPostViewHolder(view, viewType,windowWidth, this.callback)
        }
    }

    /**
     * Empty gives 19 rows, header plus 18 placeholders; otherwise posts plus the header.
     */
    override fun getItemCount(): Int = if (posts.isEmpty()) SHIMMER_ITEM_COUNT + HEADER_ITEM_COUNT else posts.size + 1


    /**
     * The header and placeholders bind a null post, and each holder receives position - 1, so the
     * header gets -1.
     */
    override fun onBindViewHolder(holder: GridBaseViewHolder, position: Int) {
        holder.bind(
            if (position == 0 || posts.isEmpty()) null else posts[position - 1],
            userRecommendations,
            position - 1
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(newData: List<Post>) {
        if (newData.isEmpty()) return

        val wasEmpty = posts.isEmpty()
        val oldSize = posts.size

        posts.addAll(newData)

        // The first batch replaces the placeholder rows rather than adding to them, so the whole
        // list is refreshed; later batches are inserted after the existing header plus old posts.
        if (wasEmpty) notifyDataSetChanged()
        else {
            val stableOldSize = 1 + oldSize
            notifyItemRangeInserted(stableOldSize, newData.size)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setUsers(
        userRecommendations: List<UserViewItem>? = null
    ) {
        // A null argument leaves the current list untouched, while an empty list clears it; either
        // real update rebinds the header row.
        if (userRecommendations != null) {
            this.userRecommendations.clear()
            this.userRecommendations.addAll(userRecommendations)
            notifyItemChanged(0)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun removeRecommendedUser(userId: Int) {
        userRecommendations.removeAll {
            it is RecommendationUser && it.recommended?.userId == userId
        }

        // The header holder is updated directly, and row 0 is rebound only once no recommendations
        // remain.
        headerHolder?.removeRecommendedUser(userId)
        if (userRecommendations.isEmpty()) notifyItemChanged(0)
    }

    fun getData() = ArrayList(posts)

    //cleans adapter data
    @SuppressLint("NotifyDataSetChanged")
    fun clearData() {
        posts.clear()
        notifyDataSetChanged()
    }

    //replace adapter data with the new data
    @SuppressLint("NotifyDataSetChanged")
    fun replaceData(newData: List<Post>) {
        posts.clear()
        posts.addAll(newData)
        notifyDataSetChanged()
    }

    fun removeDeletedPosts(store: ContentStateStore) {
        val hadPosts = posts.isNotEmpty()
        // Walks backwards so removeAt does not shift indexes still to be checked, notifying row i
        // + 1 to account for the header.
        var i = posts.size - 1
        while (i >= 0) {
            if (store.isDeleted(posts[i].id)) {
                posts.removeAt(i)
                notifyItemRemoved(i + 1)
            }
            i--
        }
        // With every post gone, the placeholder rows come back after the header.
        if (hadPosts && posts.isEmpty()) notifyItemRangeInserted(HEADER_ITEM_COUNT, SHIMMER_ITEM_COUNT)
    }

    // Determine the layout type based on position
    override fun getItemViewType(position: Int): Int {
        // Positions are grouped in fives after the header: group 0 is big at its third slot
        // (position 3), group 1 at its first slot (position 6), and group 2 at position 13.
        if (position == 0) return TYPE_ITEM_HEADER
        val postIndex = position - 1
        val group = postIndex / 5
        val positionInGroup = postIndex % 5
        return if ((group % 2 == 0 && positionInGroup == 2) || (group % 2 != 0 && positionInGroup == 0)) {
            TYPE_ITEM_BIG     // 1 big view per group of 5 (alternating positions)
        } else {
            TYPE_ITEM
        }
    }

    fun getItem(position: Int): Post {
        // Indexes posts directly, unlike the row-based methods above.
        return posts[position]
    }

    //method to destroy adapter and release callback instances
    fun cleanup() {
        // Drops the adapter's callback reference so later-created holders get null; existing
        // holders are not touched.
        callback = null
        posts.clear()
    }

    override fun onViewRecycled(holder: GridBaseViewHolder) {
        // Only post holders have image loads to cancel, and the header holder is left alone.
        if (holder is GridPostViewHolder) {
            holder.cancelGlideRequests()
        }
        super.onViewRecycled(holder)
    }
}
