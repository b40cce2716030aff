package org.elvefen.users.vh

import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.elvefen.getUserAvatar
import org.elvefen.request.models.UserModel
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView

/**
 * One account of a business category: avatar and name. A tap reports the user.
 */
class UserByCategoryVH(itemView: View, private val callback: UserItemCallBack) :
    UserViewHolder(itemView), View.OnClickListener {

    private val profileName: TextView = itemView.findViewById(R.id.profileName)
    private val avatarView: AvatarView = itemView.findViewById(R.id.avatar)
    private var user: UserModel? = null

    init {
        itemView.setOnClickListener(this)
    }

    override fun bind(data: UserViewItem, position: Int) {
        val user = data.user
        this.user = user
        if (user == null) return
        val context = itemView.context

        profileName.text = user.profileName ?: user.username ?: ""
        profileName.setCompoundDrawablesWithIntrinsicBounds(
            null, null, with(ContextUtils) { context.getUserBadge(user.membershipTypes) }, null
        )
        if (user.avatar.isNullOrEmpty()) {
            Glide.with(context).clear(avatarView.imageView)
            avatarView.setImage(context.getUserAvatar(user.id, user.profileName ?: user.username))
        } else {
            Glide.with(context)
                .load(user.avatar)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .into(avatarView.imageView)
        }
    }

    override fun onClick(v: View?) {
        user?.let { callback.userItemPressed(it) }
    }
}
