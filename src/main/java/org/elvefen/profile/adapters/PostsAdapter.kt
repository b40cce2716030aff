package org.elvefen.profile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.base.ui.components.post.PostViewType
import org.elvefen.domain.model.Post
import org.elvefen.grid_posts.vh.GridBaseViewHolder
import org.elvefen.grid_posts.vh.GridPostViewHolder
import org.elvefen.grid_posts.vh.GridUploadingPostViewHolder
import org.elvefen.postuploader.models.UploadingPostItem
import org.thoughtcrime.securesms.R

/**
 * The post tiles of one profile tab. While a post uploads, its tile takes position 0 and post i
 * sits at position i + 1. Video tabs use the tall tile. Taps are read by the list itself.
 */
class PostsAdapter(
    context: Context,
    private val viewType: PostViewType,
) : RecyclerView.Adapter<GridBaseViewHolder>() {

    val items: ArrayList<Post> = ArrayList()
    private var uploadingPost: UploadingPostItem? = null
    private val windowWidth = context.resources.displayMetrics.widthPixels

    fun hasUploadingPost(): Boolean = uploadingPost != null

    fun setUploadingPost(item: UploadingPostItem) {
        val added = uploadingPost == null
        uploadingPost = item
        if (added) notifyItemInserted(0) else notifyItemChanged(0)
    }

    fun removeUploadingPost() {
        if (uploadingPost == null) return
        uploadingPost = null
        notifyItemRemoved(0)
    }

    private val offset get() = if (uploadingPost != null) 1 else 0

    override fun getItemCount(): Int = items.size + offset

    override fun getItemViewType(position: Int): Int = when {
        uploadingPost != null && position == 0 -> TYPE_UPLOADING
        viewType == PostViewType.ReelsGrid -> TYPE_ITEM_TALL
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridBaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_UPLOADING) {
            GridUploadingPostViewHolder(inflater.inflate(R.layout.item_grid_uploading_post, parent, false))
        } else {
            GridPostViewHolder(inflater.inflate(R.layout.grid_post_item, parent, false), viewType, windowWidth, null)
        }
    }

    override fun onBindViewHolder(holder: GridBaseViewHolder, position: Int) {
        val uploading = uploadingPost
        if (holder is GridUploadingPostViewHolder && uploading != null) {
            holder.bind(uploading)
        } else {
            holder.bind(items.getOrNull(position - offset), null, position - offset)
        }
    }

    companion object {
        private const val TYPE_ITEM = 0
        // GridPostViewHolder draws viewType 1 as a tile twice as tall as it is wide.
        private const val TYPE_ITEM_TALL = 1
        private const val TYPE_UPLOADING = 2
    }
}
