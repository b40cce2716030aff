/*
 * Binds one search-history user to a row. bind stores the user and position that onClick later
 * reads, then fills the names, badge and avatar. The row and its cross share one click listener,
 * told apart by view id.
 */
package org.elvefen.contacts.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.elvefen.contacts.SearchHistoryCallback
import org.elvefen.getUserAvatar
import org.elvefen.request.models.UserModel
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.elvefen.users.vh.UserViewHolder
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.avatar.view.AvatarView
import org.thoughtcrime.securesms.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * One user of the search history. A tap opens the user; the cross removes the entry through the
 * SearchHistoryCallback that the list was built with.
 */
class SearchUserHistoryItemViewHolder(
    itemView: View,
    private val callback: UserItemCallBack
) : UserViewHolder(itemView), View.OnClickListener {

    private val profileName: TextView = itemView.findViewById(R.id.profileName)
    private val userName: TextView = itemView.findViewById(R.id.userName)
    private val avatarView: AvatarView = itemView.findViewById(R.id.avatar)
    private val delete: ImageView = itemView.findViewById(R.id.delete)

    /**
     * Set by bind and read by onClick. Stays null until the first bind, and a later bind with a
     * null user makes clicks do nothing.
     */
    private var user: UserModel? = null
    private var position: Int = 0

    init {
        itemView.setOnClickListener(this)
        delete.setOnClickListener(this)
    }

    /**
     * Both fields are assigned before the null check, so a recycled holder never keeps the
     * previous user.
     */
    override fun bind(data: UserViewItem, position: Int) {
        user = data.user
        this.position = position
        val userModel = user ?: return
        val context = itemView.context

        // Falls back from profile name to username to empty text. With no profile name and
        // username "ann", both lines show "ann".
        profileName.text = userModel.profileName ?: userModel.username ?: ""
        userName.text = userModel.username
        profileName.setCompoundDrawablesWithIntrinsicBounds(
            null, null, with(ContextUtils) { context.getUserBadge(userModel.membershipTypes) }, null
        )

        if (userModel.avatar.isNullOrEmpty()) {
            // Clearing first cancels any Glide load still pending for this reused view, so that
            // load cannot later replace the generated avatar.
            Glide.with(context).clear(avatarView.imageView)
            avatarView.setImage(context.getUserAvatar(userModel.id, userModel.username ?: userModel.profileName))
        } else {
            Glide.with(context)
                .load(userModel.avatar)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .into(avatarView.imageView)
        }
    }

    override fun onClick(v: View?) {
        val userModel = user ?: return
        // The cross removes the entry only when the callback is a SearchHistoryCallback; with any
        // other callback a tap on it does nothing. A tap elsewhere on the row opens the user.
        if (v?.id == R.id.delete) {
            (callback as? SearchHistoryCallback)?.removeUser(userModel, position)
        } else {
            callback.userItemPressed(userModel)
        }
    }
}
