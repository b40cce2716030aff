/*
 * Shows a list of business accounts, each row with an avatar, username, profile name, a subscribe
 * button and up to three post preview thumbnails. Callers fill the public items list. Binding runs
 * from onBindViewHolder through populateItemRows into loadImagesFromPosts. Each view holder keeps
 * a copy of the second thumbnail's layout params, taken at inflation, so a row can undo the
 * constraint change made for two-post rows.
 */
package org.elvefen.business.similarBusinessAccounts.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.button.MaterialButton

import org.elvefen.base.ui.components.CustomRoundedCornersTransformation
import org.elvefen.domain.model.BusinessAccount
import org.elvefen.domain.model.BusinessPostPreview
import org.elvefen.domain.model.getSmallUrl
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView

/**
 * The view model may be null; then tapping subscribe only hides the button.
 */
class SimilarBusinessAccountsAdapter(private var viewModel: MyProfileViewModel?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<BusinessAccount>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_business_accounts_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> populateItemRows(holder, position)
        }
    }

    /**
     * The id comes from the hash of profile.id, so the same profile maps to the same id on every
     * bind.
     */
    override fun getItemId(position: Int) = items[position].profile.id.hashCode().toLong()

    private fun populateItemRows(viewHolder: ItemViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val item = items[position]
        val profile = item.profile
        val id = profile.numericId
        viewHolder.avatar.displayProfileAvatarLink(profile.username, profile.id, profile.avatar)
        viewHolder.username.text = profile.username
        viewHolder.profileName.text = profile.profileName
        // A null isSubscribed counts as not subscribed. The button shows only for other users'
        // profiles that have a numericId. The click listener is set only in that branch.
        viewHolder.action.visibility = if (profile.isSubscribed != true && !profile.isSelf && id != null) {
            viewHolder.action.setOnClickListener {
                viewModel?.subscribe(id)
                // The button is hidden right after subscribe is called, without waiting for any
                // result from the view model.
                viewHolder.action.visibility = View.GONE
            }
            View.VISIBLE
        } else {
            View.GONE
        }
        val posts = item.postPreviews
        loadImagesFromPosts(posts, viewHolder, context)
    }

    private fun loadImagesFromPosts(
        posts: List<BusinessPostPreview>,
        viewHolder: ItemViewHolder,
        context: Context,
    ) {
        // The three slots map to the first three posts by index, and any further posts are
        // ignored. A slot whose post is missing is hidden and skips the steps below.
        val imageViews = listOf(viewHolder.post1, viewHolder.post2, viewHolder.post3)
        imageViews.forEachIndexed { index, imageView ->
            val post = posts.getOrNull(index)
            if (post == null) {
                imageView.visibility = View.GONE
                return@forEachIndexed
            }
            val media = post.medias.firstOrNull()
            // An empty URL is treated like a missing one, so that slot is hidden further down.
            val previewUrl = media?.getSmallUrl().takeUnless { it.isNullOrEmpty() }
            // Corner rounding depends on the preview's place in the row
            val transformation: BitmapTransformation = when {
                // A single post gets all four corners rounded. With two posts, the second slot
                // takes the radii the third slot gets in a full row, because it ends the row.
                posts.size == 1 -> RoundedCorners(16)
                posts.size == 2 && index == 1 -> CustomRoundedCornersTransformation(0f, 16f, 0f, 16f)
                index == 0 -> CustomRoundedCornersTransformation(16f, 0f, 16f, 0f)
                index == 1 -> CustomRoundedCornersTransformation(0f, 0f, 0f, 0f)
                index == 2 -> CustomRoundedCornersTransformation(0f, 16f, 0f, 16f)
                else -> CustomRoundedCornersTransformation(0f, 0f, 0f, 0f)
            }
            // Index 1 is only reached with at least two posts. With exactly two, post2's right
            // constraint is cleared on the container. With three or more, the saved params are
            // restored, which undoes a cleared constraint left from an earlier bind of this
            // holder.
            if (posts.size == 2 && index == 1) {
                val params = ConstraintSet().apply {
                    clone(viewHolder.container)
                    clear(viewHolder.post2.id, ConstraintSet.RIGHT)
                }
                params.applyTo(viewHolder.container)
            } else if (index == 1) {
                viewHolder.post2.layoutParams = ConstraintLayout.LayoutParams(viewHolder.post2Params)
            }
            if (previewUrl != null) {
                // Center crop runs first, so the corner transformation rounds the cropped bitmap.
                Glide.with(context)
                    .load(previewUrl)
                    .transform(CenterCrop(), transformation)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .into(imageView)
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.GONE
            }
        }
    }

    /**
     * Returning the position as the view type gives every row its own type, so RecyclerView never
     * reuses a holder across different positions.
     */
    override fun getItemViewType(position: Int) = position

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.container)
        val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        val username: TextView = itemView.findViewById(R.id.username)
        val profileName: TextView = itemView.findViewById(R.id.profileName)
        val action: MaterialButton = itemView.findViewById(R.id.action)
        val post1: ImageView = itemView.findViewById(R.id.post1)
        val post2: ImageView = itemView.findViewById(R.id.post2)
        /**
         * This copy is taken before any ConstraintSet is applied, so it keeps the layout's
         * original constraints for post2.
         */
        val post2Params = ConstraintLayout.LayoutParams(post2.layoutParams as ConstraintLayout.LayoutParams)
        val post3: ImageView = itemView.findViewById(R.id.post3)
    }
}
