/*
 * Shows one post as a grid tile, sized from the window width and viewType when created. bind loads
 * the first media's image with Glide and sets a corner icon from the media type and count;
 * cancelGlideRequests clears the load and drops the post, and a tap passes the bound post and its
 * position to the callback.
 */
package org.elvefen.grid_posts.vh

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.preload_photo
import org.elvefen.domain.model.getSmallUrl
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.grid_posts.GridServicesCallback
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.BlurTransformation
import org.thoughtcrime.securesms.util.setVisible

/**
 * GridPostViewHolder - Renders individual post items in the grid.
 *
 * Features:
 * - Preload photo for type 2 media, otherwise small image with a blurred thumbnail
 * - Reels icon for single type 2 media, multiple-media icon for posts with several medias
 * - Click handling via GridServicesCallback
 * - Tiles one third of the window wide; viewType 1 tiles are twice as tall, others square
 */
class GridPostViewHolder(
    itemView: View,
    viewType: Int,
    windowWidth: Int,
    private val callback: GridServicesCallback?,
) : GridBaseViewHolder(itemView), View.OnClickListener {
    /**
     * Set by bind and cleared by cancelGlideRequests; taps do nothing while it is null.
     */
    private var model: Post? = null
    private val imageView: ImageView = itemView.findViewById(R.id.image_view)
    private val multiplyIcon: ImageView = itemView.findViewById(R.id.multiply)
    private var position: Int = 0

    init {
        // Integer division: with windowWidth 1000, a viewType 1 tile is 333 by 666 and any other
        // is 333 by 333.
        itemView.layoutParams = if (viewType == 1) {
            FrameLayout.LayoutParams(windowWidth / 3, (windowWidth * 2) / 3)
        } else {
            FrameLayout.LayoutParams(windowWidth / 3, windowWidth / 3)
        }
        imageView.setOnClickListener(this)
    }

    override fun bind(post: Post?, userRecommendation: List<UserViewItem>?, position: Int) {
        // A null post, null medias or an empty list returns here, leaving model, position and the
        // views as they were.
        val media = post?.medias?.firstOrNull() ?: return
        this.model = post
        this.position = position

        // Type 2 media load their preload photo directly; other types load the small image with a
        // blurred thumbnail shown until it arrives.
        if (media.type == 2) {
            Glide.with(imageView)
                .load(media.preload_photo)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .into(imageView)
        } else {
            val thumb = Glide.with(imageView)
                .load(media.getThumbnailUrl())
                .transform(BlurTransformation(imageView.context, 0.12f, 25f))

            Glide.with(imageView)
                .load(media.getSmallUrl())
                .thumbnail(thumb)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .into(imageView)
        }

        val itemCount = post.medias?.size ?: 0
        // bind has already returned for empty media, so itemCount is at least one here; one type 2
        // media shows the reels icon, one other media hides it, and two or more show the
        // multiple-media icon whatever the first type.
        if (itemCount == 1) {
            if (media.type == 2) {
                multiplyIcon.setVisible(true)
                multiplyIcon.setImageResource(R.drawable.ic_fluent_reels_34_filled)
            } else {
                multiplyIcon.setVisible(false)
            }
        } else {
            multiplyIcon.setVisible(true)
            multiplyIcon.setImageResource(R.drawable.ic_fluent_square_multiple_20_filled)
        }
    }

    fun cancelGlideRequests() {
        try {
            Glide.with(imageView).clear(imageView)
        } catch (_: IllegalArgumentException) {
            // Ignored: the view's host may already be destroyed
        }
        // Dropping the post makes later taps no-ops until the next bind.
        model = null
    }

    override fun onClick(v: View?) {
        model?.let {
            callback?.onItemPressed(it, position)
        }
    }
}
