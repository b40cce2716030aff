/*
 * Binds one recommended-user card in a reels list from a Recommendations item: the name and
 * membership badge, the avatar, an optional label with the avatar of a followed user, and up to
 * three post previews. bind must run before clicks do anything, because it stores the user id that
 * onClick passes on. Taps on the card or the open button open the profile, and the two decline
 * controls decline the recommendation. Clicks reach the callback only when it is an
 * OtherUserItemCallBack.
 */
package org.elvefen.reels.view.holders

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton
import com.makeramen.roundedimageview.RoundedImageView
import org.elvefen.request.models.FollowedBy
import org.elvefen.request.models.Recommendations
import org.elvefen.users.callback.OtherUserItemCallBack
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.RecommendationLabel
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.AvatarImageView
import java.util.ArrayList

class ReelsRecUsersViewHolder(
    itemView: View,
    private val callback: UserItemCallBack
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val profileName: TextView = itemView.findViewById(R.id.profileName)
    private val labelName: TextView = itemView.findViewById(R.id.labelName)
    private val avatarView: AvatarImageView = itemView.findViewById(R.id.avatar)
    private val followedAvatar: AvatarImageView = itemView.findViewById(R.id.followed_avatar)
    private val postImagesContainer: View = itemView.findViewById(R.id.post_images_container)
    private val postImages: List<RoundedImageView> = listOf(
        itemView.findViewById(R.id.first_post_image),
        itemView.findViewById(R.id.second_post_image),
        itemView.findViewById(R.id.third_post_image)
    )
    /**
     * Stays null until the first bind, so any click before then is dropped by onClick. Each later
     * bind overwrites it.
     */
    private var userId: Int? = null

    init {
        // All four controls share this holder as their listener, and onClick tells them apart by
        // view id.
        itemView.findViewById<MaterialButton>(R.id.open_profile_btn).setOnClickListener(this)
        itemView.findViewById<MaterialButton>(R.id.no_interested_btn).setOnClickListener(this)
        itemView.findViewById<AppCompatImageView>(R.id.decline_btn).setOnClickListener(this)
        itemView.findViewById<LinearLayout>(R.id.container_recommendation).setOnClickListener(this)
    }

    fun bind(user: Recommendations) {
        userId = user.userId
        // Uses the profile name, then the username, then an empty string, so a user with neither
        // shows a blank name.
        profileName.text = user.profileName ?: user.username ?: ""

        val context: Context = itemView.context
        // Puts the badge at the end of the name and passes null for the other three sides, which
        // clears any drawables left by a recycled row.
        profileName.setCompoundDrawablesWithIntrinsicBounds(
            null, null, with(ContextUtils) { context.getUserBadge(user.membershipTypes) }, null
        )

        // Uses the same name fallback without the empty string, so the placeholder gets null when
        // both names are missing.
        loadAvatar(avatarView, user.avatarUrl, user.userId, user.profileName ?: user.username)
        // A label value that fromValue cannot map gives null, and bindLabel then hides the label.
        bindLabel(RecommendationLabel.fromValue(user.label), user.followedBy)
        bindPostImages(user.previewUrls)
    }

    private fun bindLabel(label: RecommendationLabel?, followedBy: FollowedBy?) {
        // Both views are hidden, so a recycled row never keeps the previous user's label.
        if (label == null) {
            labelName.visibility = View.GONE
            followedAvatar.visibility = View.GONE
            return
        }
        labelName.visibility = View.VISIBLE
        labelName.text = itemView.context.getString(label.textRes)
        labelName.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(itemView.context, label.iconRes), null, null, null
        )
        // The followed avatar needs both a label kind that asks for it and followedBy data. If
        // either is missing, the avatar is hidden.
        if (label.showFollowedAvatar && followedBy != null) {
            followedAvatar.visibility = View.VISIBLE
            loadAvatar(followedAvatar, followedBy.avatarUrl, followedBy.userId, followedBy.profileName ?: followedBy.username)
        } else {
            followedAvatar.visibility = View.GONE
        }
    }

    private fun bindPostImages(urls: ArrayList<String>?) {
        if (urls.isNullOrEmpty()) {
            postImagesContainer.visibility = View.GONE
            return
        }
        postImagesContainer.visibility = View.VISIBLE

        // A single preview goes in the middle slot. The side slots become INVISIBLE rather than
        // GONE, so they keep their space and the image stays centred.
        if (urls.size == 1) {
            postImages[0].visibility = View.INVISIBLE
            postImages[2].visibility = View.INVISIBLE
            postImages[1].visibility = View.VISIBLE
            Glide.with(postImages[1].context)
                .load(urls[0])
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(postImages[1])
        } else {
            // With two or more URLs, slot i shows urls[i]. With two URLs the third slot is
            // INVISIBLE, and any URLs after the third are ignored.
            postImages.forEachIndexed { index, imageView ->
                if (index < urls.size) {
                    imageView.visibility = View.VISIBLE
                    Glide.with(imageView.context)
                        .load(urls[index])
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(imageView)
                } else {
                    imageView.visibility = View.INVISIBLE
                }
            }
        }
    }

    private fun loadAvatar(target: AvatarImageView, url: String?, userId: Int, name: String?) {
        target.setImageAvatarWithPlaceHolder(target.context, name, userId.toString(), url)
    }

    override fun onClick(v: View?) {
        // Any other UserItemCallBack implementation gets no click events at all.
        if (callback !is OtherUserItemCallBack) return
        val id = userId ?: return
        // Clicks from views with other ids fall through and are ignored.
        when (v?.id) {
            R.id.open_profile_btn, R.id.container_recommendation -> callback.openProfile(id)
            R.id.no_interested_btn, R.id.decline_btn -> callback.declineRecommendedUser(id)
        }
    }
}
