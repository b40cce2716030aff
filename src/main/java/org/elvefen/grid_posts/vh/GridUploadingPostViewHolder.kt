/*
 * Draws a grid cell for a post that is still uploading: bind(UploadingPostItem) shows the local
 * cover file, or a plain background color when there is none, and maps the upload status onto the
 * circular progress and percent text. The cell takes no clicks or focus, and the status message is
 * written whatever the status is.
 */
package org.elvefen.grid_posts.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator

import java.io.File

import org.elvefen.domain.model.Post
import org.elvefen.postuploader.models.PostUploadStatus
import org.elvefen.postuploader.models.UploadingPostItem
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.R

class GridUploadingPostViewHolder(
    itemView: View
) : GridBaseViewHolder(itemView) {

    private val coverImageView: ImageView = itemView.findViewById(R.id.coverImageView)
    private val circularProgress: CircularProgressIndicator = itemView.findViewById(R.id.circularProgress)
    private val progressText: TextView = itemView.findViewById(R.id.progressText)
    private val statusText: TextView = itemView.findViewById(R.id.statusText)

    fun bind(uploadingPost: UploadingPostItem) {
        // A recycled cell that was clickable is reset here, so the upload cell ignores taps.
        itemView.isClickable = false
        itemView.isFocusable = false

        // In each missing case, an empty path or a file gone from disk, the color is loaded into
        // the view, so Glide replaces any image left from an earlier binding.
        if (uploadingPost.coverImagePath.isNotEmpty()) {
            val imageFile = File(uploadingPost.coverImagePath)
            if (imageFile.exists()) {
                Glide.with(itemView.context)
                    .load(imageFile)
                    .centerCrop()
                    .error(R.color.signal_background_secondary)
                    .placeholder(R.color.signal_background_secondary)
                    .into(coverImageView)
            } else {
                Glide.with(itemView.context)
                    .load(R.color.signal_background_secondary)
                    .into(coverImageView)
            }
        } else {
            Glide.with(itemView.context)
                .load(R.color.signal_background_secondary)
                .into(coverImageView)
        }

        when (uploadingPost.status) {
            PostUploadStatus.INITIATING -> {
                circularProgress.visibility = View.VISIBLE
                circularProgress.isIndeterminate = true
                progressText.visibility = View.GONE
            }

            PostUploadStatus.IDLE,
            PostUploadStatus.UPLOADING -> {
                circularProgress.visibility = View.VISIBLE
                circularProgress.isIndeterminate = false
                circularProgress.progress = uploadingPost.progress
                progressText.visibility = View.VISIBLE
                progressText.text = "${uploadingPost.progress}%"
            }

            // These phases have no measurable amount, so the ring spins instead of showing a
            // number.
            PostUploadStatus.RETRYING,
            PostUploadStatus.CONFIRMING,
            PostUploadStatus.PROCESSING -> {
                circularProgress.visibility = View.VISIBLE
                circularProgress.isIndeterminate = true
                progressText.visibility = View.GONE
            }

            PostUploadStatus.COMPLETED,
            PostUploadStatus.FAILED -> {
                circularProgress.visibility = View.GONE
                progressText.visibility = View.GONE
            }
        }

        statusText.text = uploadingPost.statusMessage
    }

    /**
     * The base-class bind draws nothing here; content shows only through the UploadingPostItem
     * overload.
     */
    override fun bind(
        post: Post?,
        userRecommendation: List<UserViewItem>?,
        position: Int
    ) {
    }
}
