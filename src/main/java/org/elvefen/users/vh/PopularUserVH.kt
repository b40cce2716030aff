/*
 * Binds one user row with a display name and optional badge, username, avatar and a follow button
 * whose behaviour depends on the callback kind. With a MainUserItemCallBack the button only offers
 * following and disappears once the user is followed; with other callbacks it toggles between
 * follow and unsubscribe styles. The last bound UserModel is kept in `user`, so a container click
 * opens that user and a follow click flips its isFollowing in place, restyles the button and then
 * notifies the callback. Avatars load through Glide with a circle crop, and a generated avatar
 * replaces any image that fails to load.
 */
package org.elvefen.users.vh

import android.graphics.drawable.Drawable
import android.view.View
import android.view.View.OnClickListener
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import org.elvefen.getUserAvatar
import org.elvefen.isVerified
import org.elvefen.request.models.UserModel
import org.elvefen.users.callback.MainUserItemCallBack
import org.elvefen.users.callback.OtherUserItemCallBack
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView

class PopularUserVH(itemView: View, private val callback: UserItemCallBack) :
    UserViewHolder(itemView), OnClickListener {

    private val profileName: TextView = itemView.findViewById(R.id.profileName)
    private val userName: TextView = itemView.findViewById(R.id.userName)
    private val avatarView: AvatarView = itemView.findViewById(R.id.avatar)
    private val followButton: MaterialButton = itemView.findViewById(R.id.follow_button)

    /**
     * Button texts and colours are resolved once per holder so binds and clicks only swap values.
     */
    private val unsubscribeText: String =
        itemView.context.getString(R.string.un_subscribe)
    private val subscribeText: String =
        itemView.context.getString(R.string.follow)
    private val unsubscribeTextColor: Int =
        ContextCompat.getColor(itemView.context, R.color.signal_colorOnPrimaryContainer)
    private val subscribeTextColor: Int =
        ContextCompat.getColor(itemView.context, R.color.white)
    private val unsubscribeBackgroundColor: Int =
        ContextCompat.getColor(itemView.context, R.color.link_color_secondary_button)
    private val subscribeBackgroundColor: Int =
        ContextCompat.getColor(itemView.context, R.color.signal_colorPrimary)

    private var user: UserModel? = null
    private val verified = AppCompatResources.getDrawable(
        itemView.context,
        R.drawable.ic_official_20
    )

    init {
        followButton.setOnClickListener(this)
        itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener(this)
    }

    override fun bind(data: UserViewItem, position: Int) {
        val user = data.user
        // The field is set before the null check, so a null user clears the previous reference and
        // later clicks do nothing.
        this.user = user
        if (user == null) return

        // Falls back from profile name to username to an empty string.
        profileName.text = user.profileName ?: user.username ?: ""

        // A null drawable is still applied in the else case so a badge left over from a recycled
        // row is removed.
        val drawable: Drawable? = if (user.membershipTypes.isVerified()) {
            with(ContextUtils) { itemView.context.getUserBadge(user.membershipTypes) }
        } else {
            null
        }
        profileName.setCompoundDrawablesWithIntrinsicBounds(
            null, null,
            drawable,
            null
        )
        // Id 0 hides the button, and onClick also ignores follow clicks for such a user.
        if (user.id == 0) {
            followButton.visibility = View.GONE
        } else if (callback is MainUserItemCallBack) {
            setFollowUnfollowDisabled(user.isFollowing)
        } else {
            // Visibility is reset here because an earlier bind of this recycled view may have
            // hidden the button.
            followButton.visibility = View.VISIBLE
            setFollow(user.isFollowing)
        }
        userName.text = user.username

        loadImage(user)
    }

    /**
     * A null isFollowing is styled as not following.
     */
    private fun setFollow(isFollowing: Boolean?) {
        if (isFollowing == true) {
            followButton.text = unsubscribeText
            followButton.setTextColor(unsubscribeTextColor)
            followButton.setBackgroundColor(unsubscribeBackgroundColor)
        } else {
            followButton.text = subscribeText
            followButton.setTextColor(subscribeTextColor)
            followButton.setBackgroundColor(subscribeBackgroundColor)
        }
    }

    /**
     * Unlike setFollow, no unsubscribe style exists here: a followed user simply has no button.
     */
    private fun setFollowUnfollowDisabled(isFollowing: Boolean?) {
        if (isFollowing == true) {
            followButton.visibility = View.GONE // Hide the button if already following
        } else {
            followButton.visibility = View.VISIBLE
            followButton.text = subscribeText
            followButton.setTextColor(subscribeTextColor)
            followButton.setBackgroundColor(subscribeBackgroundColor)
        }
    }

    private fun loadImage(item: UserModel) {
        // No avatar URL hands the name and id to the avatar view's own link display instead of
        // Glide.
        if (item.avatar.isNullOrEmpty()) {
            avatarView.displayProfileAvatarLink(item.profileName, item.id.toString(), item.avatar)
        } else {
            Glide.with(avatarView.context)
                .load(item.avatar)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .circleCrop()
                .listener(object : RequestListener<Drawable> {
                    // Returning true marks the failure as handled, so Glide does not apply its own
                    // error handling to the target.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The fallback avatar is built from the user id and the profile name, or
                        // the username when the name is null.
                        avatarView.setImage(
                            avatarView.context.getUserAvatar(
                                item.id,
                                item.profileName ?: item.username
                            )
                        )
                        return true
                    }

                    // Returning true stops Glide from setting the image itself; the drawable goes
                    // through avatarView.setImage instead.
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        avatarView.setImage(resource)
                        return true
                    }
                })
                .into(avatarView.imageView)
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.container)
            user?.let {
                callback.userItemPressed(it)
            }
        else if (v?.id == R.id.follow_button) {
            // Follow clicks are dropped when no user is bound or the id is 0, matching the hidden
            // button.
            if (user == null || user!!.id == 0) return

            if (callback is OtherUserItemCallBack) {
                user?.let { item ->
                    item.isFollowing = !(item.isFollowing == true)
                    setFollow(item.isFollowing)
                    (callback as OtherUserItemCallBack).userFollowPressed(item)
                }
            } else if (callback is MainUserItemCallBack) {
                user?.let { item ->
                    item.isFollowing = !(item.isFollowing == true)
                    // After following, the button disappears, so under this callback it cannot be
                    // tapped again to unfollow.
                    setFollowUnfollowDisabled(item.isFollowing)
                    (callback as MainUserItemCallBack).userFollowPressed(item)
                }
            }
        }
    }
}
