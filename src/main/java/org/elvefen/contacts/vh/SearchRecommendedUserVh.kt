/*
 * Binds one recommended-user row: a display name, the username, a membership badge after the name,
 * and an avatar. A user without an avatar URL gets a generated avatar built from id and name.
 * Otherwise Glide loads the URL, and its listener puts either the loaded drawable or a generated
 * avatar into AvatarView itself. Both listener callbacks return true, so Glide does not also apply
 * the result to the target. The bound user is kept so that a tap on the container reports it to
 * the callback.
 */
package org.elvefen.contacts.vh

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import org.elvefen.getUserAvatar
import org.elvefen.request.models.UserModel
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.elvefen.users.vh.UserViewHolder
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView

class SearchRecommendedUserVh(
    itemView: View,
    private val callback: UserItemCallBack
) : UserViewHolder(itemView), View.OnClickListener {

    private val profileName: TextView = itemView.findViewById(R.id.profileName)
    private val userName: TextView = itemView.findViewById(R.id.userName)
    private val avatarView: AvatarView = itemView.findViewById(R.id.avatar)

    /**
     * Set on each bind so the click handler reports whoever this row currently shows.
     */
    private var user: UserModel? = null
    private var position: Int? = null

    init {
        itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener(this)
    }

    override fun bind(data: UserViewItem, position: Int) {
        user = data.user
        this.position = position

        val context = itemView.context

        // A null user skips everything below, leaving the views as a previous bind left them.
        user?.let { userModel ->
            val name = userModel.profileName ?: userModel.username ?: ""

            profileName.text = name
            userName.text = userModel.username

            // with(ContextUtils) brings getUserBadge into scope as an extension on the context.
            val userBadge = with(ContextUtils) { context.getUserBadge(userModel.membershipTypes) }

            // The badge goes in the end slot; a null badge leaves the name without a drawable.
            profileName.setCompoundDrawablesWithIntrinsicBounds(null, null, userBadge, null)

            if (userModel.avatar.isNullOrEmpty()) {
                // Clearing cancels any Glide request still pending on this recycled image view. A
                // late load for a previous user then cannot replace the generated avatar.
                Glide.with(context).clear(avatarView.imageView)
                avatarView.setImage(
                    context.getUserAvatar(
                        userModel.id,
                        userModel.username ?: userModel.profileName
                    )
                )
                // Returning here keeps the network load below from running for users without an
                // avatar URL.
                return
            }

            // Caches both the source and the transformed image on disk, downsamples to fit inside
            // the view, and crops to a circle.
            Glide.with(context)
                .load(user?.avatar)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .circleCrop()
                .listener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {

                        // On failure a generated avatar replaces the image; this call passes
                        // profile name before username.
                        user?.let {
                            avatarView.setImage(
                                context.getUserAvatar(
                                    userModel.id,
                                    userModel.profileName ?: userModel.username
                                )
                            )
                        }

                        // True marks the failure handled, so Glide does not apply its own error
                        // handling to the target.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable?>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The drawable is handed to AvatarView rather than drawn by Glide into the
                        // image view.
                        avatarView.setImage(resource)
                        return true
                    }
                })
                .into(avatarView.imageView)
        }
    }

    override fun onClick(v: View?) {
        // Only the container has this listener; the id check keeps other views from triggering a
        // press.
        when (v?.id) {
            R.id.container -> {
                user?.let {
                    callback.userItemPressed(it)
                }
            }
        }
    }
}
