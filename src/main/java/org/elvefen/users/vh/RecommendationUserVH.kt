/*
 * Binds a recommended-user card showing name, badge, avatar and an optional reason label that can
 * include the avatar of a user who follows them. Grid mode, fixed at construction, replaces the
 * container's layout params with full-width margins, while list mode caps the name's width. bind
 * records the recommended user's id, and the click handler passes that id to an
 * OtherUserItemCallBack to open the profile or decline the recommendation; with any other callback
 * type every click is ignored.
 */
package org.elvefen.users.vh

import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import org.elvefen.request.models.FollowedBy
import org.elvefen.users.callback.OtherUserItemCallBack
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.RecommendationLabel
import org.elvefen.users.model.RecommendationUser
import org.elvefen.users.model.UserViewItem
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.AvatarImageView
import org.thoughtcrime.securesms.util.ViewUtil

class RecommendationUserVH(
    itemView: View,
    private val callback: UserItemCallBack,
    private val isGridUserRecommendations: Boolean
) : UserViewHolder(itemView), OnClickListener {

    private val profileName: TextView = itemView.findViewById(R.id.profileName)
    private val labelName: TextView = itemView.findViewById(R.id.labelName)
    private val avatarView: AvatarImageView = itemView.findViewById(R.id.avatar)
    private val followedAvatar: AvatarImageView = itemView.findViewById(R.id.followed_avatar)
    private val container: ConstraintLayout = itemView.findViewById(R.id.container)

    private var userId: Int? = null

    init {
        if (isGridUserRecommendations) {
            // Margins are given in dp and converted to pixels: 8 dp at the sides, 6 dp above and
            // below.
            val horizontalMargin = ViewUtil.dpToPx(8)
            val verticalMargin = ViewUtil.dpToPx(6)
            // The whole params object is replaced, so any margins or size from the inflated layout
            // are dropped for grid cards.
            container.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
            }
        }

        itemView.findViewById<MaterialButton>(R.id.open_profile_btn).setOnClickListener(this)
        itemView.findViewById<AppCompatImageView>(R.id.decline_btn).setOnClickListener(this)
        container.setOnClickListener(this)
    }

    override fun bind(data: UserViewItem, position: Int) {
        // Cleared first so that a non-recommendation item or a null recommended user leaves clicks
        // inert instead of acting on the previous card's user.
        userId = null
        val item = data as? RecommendationUser ?: return
        val recommended = item.recommended ?: return
        userId = recommended.userId

        // Name priority is the item's display name, then profile name, then username, then an
        // empty string.
        val displayName = item.displayName ?: recommended.profileName ?: recommended.username ?: ""

        profileName.text = displayName
        profileName.setCompoundDrawablesWithIntrinsicBounds(
            null, null,
            with(ContextUtils) { itemView.context.getUserBadge(recommended.membershipTypes) },
            null
        )
        if (!isGridUserRecommendations) {
            // Only list cards cap the name at 132 dp; a holder never changes mode, so grid cards
            // are never capped by this code.
            profileName.maxWidth = ViewUtil.dpToPx(132)
        }

        loadAvatar(avatarView, recommended.avatarUrl, recommended.userId, displayName)
        // A label value that fromValue does not map to a label gives null, which hides both the
        // label and the followed avatar.
        bindLabel(RecommendationLabel.fromValue(recommended.label), recommended.followedBy)
    }

    private fun bindLabel(label: RecommendationLabel?, followedBy: FollowedBy?) {
        if (label == null) {
            labelName.visibility = View.GONE
            followedAvatar.visibility = View.GONE
            return
        }

        labelName.visibility = View.VISIBLE
        labelName.text = itemView.context.getString(label.textRes)
        labelName.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(itemView.context, label.iconRes),
            null, null, null
        )

        // The followed avatar is shown only when the label asks for it and followedBy is present;
        // otherwise it is hidden so a recycled card shows no stale face.
        if (label.showFollowedAvatar && followedBy != null) {
            followedAvatar.visibility = View.VISIBLE
            loadAvatar(
                followedAvatar,
                followedBy.avatarUrl,
                followedBy.userId,
                followedBy.profileName ?: followedBy.username
            )
        } else {
            followedAvatar.visibility = View.GONE
        }
    }

    private fun loadAvatar(
        target: AvatarImageView,
        url: String?,
        userId: Int,
        name: String?
    ) {
        // The id is passed as a string next to the possibly null URL and name for the placeholder
        // avatar.
        target.setImageAvatarWithPlaceHolder(
            target.context,
            name,
            userId.toString(),
            url
        )
    }

    override fun onClick(v: View?) {
        // The check makes the smart cast for the calls below possible and ignores clicks for other
        // callback types.
        if (callback !is OtherUserItemCallBack) return

        when (v?.id) {
            // The profile button and the card body both open the profile.
            R.id.open_profile_btn,
            R.id.container -> {
                userId?.let { callback.openProfile(it) }
            }

            R.id.decline_btn -> {
                userId?.let { callback.declineRecommendedUser(it) }
            }
        }
    }
}
