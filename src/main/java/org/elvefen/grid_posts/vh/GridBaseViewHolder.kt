package org.elvefen.grid_posts.vh

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.domain.model.Post
import org.elvefen.users.model.UserViewItem

/**
 * Base abstract ViewHolder for all Grid Posts adapter views.
 * Defines common interface for binding data to different grid item types.
 */
abstract class GridBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Binds data to the ViewHolder.
     *
     * @param post Main post data for post grid items
     * @param userRecommendation List of user recommendations for user carousel items
     * @param position Adapter position for click callbacks
     */
    abstract fun bind(post: Post?, userRecommendation: List<UserViewItem>? = null, position: Int)
}
