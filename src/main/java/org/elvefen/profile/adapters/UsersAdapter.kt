/*
 * Shows a list of user profiles in a RecyclerView, where a null entry in items is drawn as a
 * loading row instead of a user row. A full bind fills the name, badge and avatar, then sets up
 * the action button according to the list type, then any click callbacks, and finally the story
 * ring. Calling refreshStoryRings later redraws only the rings, through a payload bind. On
 * message-request lists, a row's menu or delete button changes the row's status in place or
 * removes its item, notifies the adapter so the row redraws, and reports the change to listener.
 */
package org.elvefen.profile.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import org.koin.java.KoinJavaComponent
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.getUserAvatar
import org.elvefen.request.models.ProfileData
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.trending.TrendingCallback
import org.elvefen.utils.ContextUtils.getUserBadge
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView
import org.thoughtcrime.securesms.util.setVisible

/**
 * type decides how configureActionButton and the message-request setup shape each row. Story rings
 * and the avatar tap exist only when searchUserCallback is given.
 */
class UsersAdapter(
    val type: UsersListType = UsersListType.Search,
    val isMyProfile: Boolean = false,
    val listener: UserAdapterClickListener? = null,
    val trendingCallback: TrendingCallback? = null,
    val searchUserCallback: SearchUserCallback? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callers fill this list directly. A null element makes getItemViewType pick the loading
     * layout for that position.
     */
    val items: ArrayList<ProfileData?> = ArrayList()
    /**
     * Resolved from Koin on first access, which happens only when a ring check reaches isUserSeen.
     */
    private val seenStore: StorySeenStore by lazy { KoinJavaComponent.get(StorySeenStore::class.java) }
    /**
     * Compared with the string form of a user's id, so the matching row shows its ring in the
     * loading state.
     */
    var storyLoadingAuthorId: String? = null

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_LOADING = 1
        /**
         * Marker passed with notify calls so the payload bind can redraw only the story ring.
         */
        private const val STORY_PAYLOAD = "story_ring"
    }

    class ItemLoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: CircularProgressIndicator = view.findViewById(R.id.progressBar)
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: AvatarView = view.findViewById(R.id.avatar)
        val titleView: TextView = view.findViewById(R.id.title)
        val subTitleView: TextView = view.findViewById(R.id.sub_title)
        val actionButton: MaterialButton = view.findViewById(R.id.action)
        val more: ImageView = view.findViewById(R.id.more)
        val delete: ImageView = view.findViewById(R.id.delete)
    }

    /**
     * Only VIEW_TYPE_LOADING gives the loading layout; every other view type value gets the user
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val view = if (viewType == VIEW_TYPE_LOADING)
            inflater.inflate(R.layout.post_item_loading, parent, false)
        else
            inflater.inflate(R.layout.user_item, parent, false)

        return if (viewType == VIEW_TYPE_LOADING) ItemLoadingViewHolder(view) else ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemLoadingViewHolder -> showLoadingView(holder)
            is ItemViewHolder -> {
                populateItemRows(holder, position)
            }
        }
    }

    /**
     * When any payload equals STORY_PAYLOAD, only the ring is redrawn. An out-of-range position
     * gives a null user, which turns the ring off. Any other payload goes to super, which falls
     * back to the full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is ItemViewHolder && payloads.contains(STORY_PAYLOAD)) {
            applyUserStoryRing(holder, items.getOrNull(position))
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun showLoadingView(viewHolder: ItemLoadingViewHolder) {
        // The loading row needs no binding
    }

    /**
     * Throws for a position outside items; the loading type depends only on the element being
     * null.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] == null) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    /**
     * The removal is posted to the view's queue, so it runs after the click handler returns. The
     * index check skips it when the list no longer has that position. Rows from the removed
     * position onward are marked changed so they rebind and pick up new positions in their click
     * listeners.
     */
    private fun deleteMessageRequest(viewHolder: View, position: Int) {
        viewHolder.post {
            if (position in items.indices) {
                items.removeAt(position)
                notifyItemRemoved(position)
                notifyItemRangeChanged(position, items.size)
            }
        }
    }

    /**
     * Order matters here. configureActionButton first resets the button, then own-profile rows and
     * post-like lists hide it, and then the message-request setups make it visible again whatever
     * came before. Click callbacks come after that, and the story ring is last.
     */
    private fun populateItemRows(viewHolder: ItemViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val data = items[position]
        // A null profile name shows "Unknown". The subtitle is hidden when the username is null or
        // empty.
        viewHolder.titleView.text = data?.profileName ?: "Unknown"
        viewHolder.subTitleView.setVisible(!data?.username.isNullOrEmpty())
        viewHolder.subTitleView.text = data?.username

        // Every bind overwrites the title's end drawable, so a reused row never keeps another
        // user's badge through this call.
        var badge = context.getUserBadge(data?.membershipTypes)
        viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            badge,
            null
        )

        // Uses the small avatar URL unless it is null or empty, and otherwise falls back to the
        // avatar field. For example, a small url of "" with avatar "a.png" loads "a.png".
        val url = data?.avatars?.small?.url.takeIf { !it.isNullOrEmpty() } ?: data?.avatar
        if (url != null) {
            Glide.with(context)
                .load(url)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .circleCrop()
                .listener(object : RequestListener<Drawable> {
                    // On a failed load, a generated avatar is built from the user id and the
                    // profile name, falling back to the username.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        data?.let { user ->
                            val avatar = context.getUserAvatar(user.id, user.profileName ?: user.username)
                            viewHolder.avatarView.setImage(avatar)
                        }
                        // Returning true stops Glide from putting its own error drawable into the
                        // target, so the generated avatar set above stays.
                        return true // Prevent default Glide error drawable
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Glide skips setting the target because true is returned, so the drawable
                        // is handed to AvatarView here instead.
                        viewHolder.avatarView.setImage(resource)
                        return true // Prevent default Glide behavior
                    }
                })
                .into(viewHolder.avatarView.imageView)
        } else if (data != null) {
            // Clearing the image view cancels any earlier Glide request for it, so a late load
            // from a previous binding cannot replace the generated avatar. In this branch the
            // username comes before the profile name.
            Glide.with(context).clear(viewHolder.avatarView.imageView)
            val avatar = context.getUserAvatar(data.id, data.username ?: data.profileName)
            viewHolder.avatarView.setImage(avatar)
        }

        configureActionButton(viewHolder, data, context)

        // This runs after configureActionButton, so it overrides whatever that set.
        if (data?.isSelf == true || type == UsersListType.PostLikes) {
            viewHolder.actionButton.isVisible = false
        }

        if (type == UsersListType.SentMessageRequest) {
            configureSentMessageRequestButton(viewHolder, data, context, position)
        }

        if (type == UsersListType.MessageRequest) {
            configureMessageRequestsView(viewHolder, data, context, position)
        }

        // If both callbacks are given, the search callback's row click set below replaces this
        // one. Only the action button keeps the trending handler.
        if (trendingCallback != null && data != null) {
            viewHolder.itemView.setOnClickListener {
                trendingCallback.onItemClicked(data.isSelf, data.id)
            }
            viewHolder.actionButton.setOnClickListener {
                trendingCallback.onSubscribeClicked(data, position)
            }
        }

        // Replaces any row click set just above.
        if (searchUserCallback != null && data != null) {
            viewHolder.itemView.setOnClickListener {
                searchUserCallback.onUserClick(data)
            }
        }

        applyUserStoryRing(viewHolder, data)
    }

    /**
     * Without searchUserCallback, the ring is turned off and the method returns before touching
     * the avatar's click listener.
     */
    private fun applyUserStoryRing(viewHolder: ItemViewHolder, user: ProfileData?) {
        if (searchUserCallback == null) {
            viewHolder.avatarView.setLinkStoryRing(false, false, false)
            return
        }
        // An id of 0 counts as no id, so such a user gets no ring. For example, with id 42 and
        // storyLoadingAuthorId "42", a user who has stories gets the loading ring.
        val userId = user?.id?.takeIf { it != 0 }?.toString()
        val hasStories = user?.hasStories == true && userId != null
        // A ring counts as unseen only when the server flags unseen stories and the seen store has
        // not recorded this user as seen for the latest publish time.
        val hasUnseen =
            user != null && user.hasUnseenStories && userId != null &&
                !seenStore.isUserSeen(userId, user.latestPublishedAtMs)
        val isLoading = hasStories && userId == storyLoadingAuthorId
        viewHolder.avatarView.setLinkStoryRing(hasStories, hasUnseen, isLoading)

        // The callback receives the avatar's on-screen rect along with the user.
        if (hasStories && user != null && searchUserCallback != null) {
            viewHolder.avatarView.setOnClickListener {
                searchUserCallback.onStoryAvatarTap(
                    user,
                    viewHolder.avatarView.avatarImageScreenRect,
                )
            }
        } else {
            // isClickable is reset separately, because removing the listener alone leaves the view
            // clickable.
            viewHolder.avatarView.setOnClickListener(null)
            viewHolder.avatarView.isClickable = false
        }
    }

    /**
     * Sends the ring payload to every row. Loading rows fall through to a full bind, and that bind
     * does nothing for them.
     */
    fun refreshStoryRings(loadingAuthorId: String?) {
        storyLoadingAuthorId = loadingAuthorId
        notifyItemRangeChanged(0, itemCount, STORY_PAYLOAD)
    }

    /**
     * The button is made visible first because row views are reused. List types not named below
     * end up hidden.
     */
    private fun configureActionButton(viewHolder: ItemViewHolder, user: ProfileData?, context: Context) {
        val actionButton = viewHolder.actionButton
        actionButton.visibility = View.VISIBLE
        when (type) {
            UsersListType.Search -> actionButton.isVisible = false
            UsersListType.Send -> actionButton.text = context.getString(R.string.conversation_activity__send)
            UsersListType.Subscriptions,
            UsersListType.Recommendations,
            UsersListType.TrendToday,
            UsersListType.TrendWeek,
            UsersListType.TrendMonth,
            UsersListType.TrendAll -> configureSubscriptionButton(viewHolder, user, context)
            // On the user's own follower list the button shows the remove label. Otherwise it
            // behaves like a subscribe button.
            UsersListType.Followers -> {
                if (isMyProfile) {
                    actionButton.text = context.getString(R.string.ClearProfileActivity_remove)
                    actionButton.setTextColor(ContextCompat.getColor(context, R.color.signal_colorOnPrimaryContainer))
                    actionButton.setBackgroundColor(ContextCompat.getColor(context, R.color.signal_colorSurfaceVariant))
                } else {
                    configureSubscriptionButton(viewHolder, user, context)
                }
            }
            UsersListType.BlockedUsers -> {
                actionButton.text = context.getString(R.string.BlockedUsersActivity__unblock)
                actionButton.setTextColor(ContextCompat.getColor(context, R.color.signal_colorOnPrimaryContainer))
                actionButton.setBackgroundColor(ContextCompat.getColor(context, R.color.signal_colorSurfaceVariant))
            }
            else -> actionButton.visibility = View.GONE
        }
    }

    /**
     * Subscribed users get the unsubscribe label in surface-variant colours. Everyone else,
     * including a null user, gets the follow label in the primary colour.
     */
    private fun configureSubscriptionButton(viewHolder: ItemViewHolder, user: ProfileData?, context: Context) {
        val actionButton = viewHolder.actionButton
        if (user?.isSubscribed == true) {
            actionButton.text = context.getString(R.string.un_subscribe)
            actionButton.setTextColor(ContextCompat.getColor(context, R.color.signal_colorOnPrimaryContainer))
            actionButton.setBackgroundColor(ContextCompat.getColor(context, R.color.signal_colorSurfaceVariant))
        } else {
            actionButton.text = context.getString(R.string.follow)
            actionButton.setTextColor(ContextCompat.getColor(context, R.color.white))
            actionButton.setBackgroundColor(ContextCompat.getColor(context, R.color.signal_colorPrimary))
        }
    }

    /**
     * The popup is 250dp wide and focusable. Statuses 2 and 3 leave only the delete entry, status
     * 1 hides delete, and a null or other status shows all three entries.
     */
    private fun showMenu(view: View, anchorView: View, position: Int, user: ProfileData?) {
        val inflater = LayoutInflater.from(view.context)
        val contextMenu = inflater.inflate(R.layout.layout_requests_context_menu, null)

        val popupWindow = PopupWindow(contextMenu, AndroidUtilities.newDp(view.context, 250F), ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // Message request status: 1 waiting, 2 denied, 3 accepted
        when (user?.messageRequestStatus) {
            2 -> {
                contextMenu.findViewById<TextView>(R.id.deny).isVisible = false
                contextMenu.findViewById<TextView>(R.id.allow).isVisible = false
            }
            1 -> {
                contextMenu.findViewById<TextView>(R.id.delete).isVisible = false
            }
            3 -> {
                contextMenu.findViewById<TextView>(R.id.deny).isVisible = false
                contextMenu.findViewById<TextView>(R.id.allow).isVisible = false
            }
        }

        // Deny and allow report the request id (0 when the user is null), change the status on the
        // shared object, and rebind the row. The rebind makes configureMessageRequestsView show
        // the new label.
        contextMenu.findViewById<TextView>(R.id.deny).setOnClickListener {
            listener?.onDeny(user?.messageRequestId ?: 0)
            user?.messageRequestStatus = 2
            notifyItemChanged(position)
            popupWindow.dismiss()
        }
        contextMenu.findViewById<TextView>(R.id.allow).setOnClickListener {
            listener?.onAccept(user?.messageRequestId ?: 0)
            user?.messageRequestStatus = 3
            notifyItemChanged(position)
            popupWindow.dismiss()
        }
        // The row is removed before the listener is told. No user id is passed for received
        // requests.
        contextMenu.findViewById<TextView>(R.id.delete).setOnClickListener { v ->
            deleteMessageRequest(v, position)
            listener?.onDelete(user?.messageRequestId ?: 0, null)
            popupWindow.dismiss()
        }

        popupWindow.showAsDropDown(anchorView)
    }

    /**
     * The more button opens the menu for this row, using the position captured at bind time.
     */
    private fun configureMessageRequestsView(viewHolder: ItemViewHolder, user: ProfileData?, context: Context, position: Int) {
        viewHolder.more.isVisible = true
        viewHolder.more.setOnClickListener {
            showMenu(viewHolder.itemView, viewHolder.more, position, user)
        }

        val actionButton = viewHolder.actionButton
        actionButton.isVisible = true
        actionButton.textSize = 14f
        // Anchors the button to the left of the more icon with a 10dp margin and a 130dp width, so
        // the label and icon fit beside it.
        val layout = actionButton.layoutParams as ConstraintLayout.LayoutParams
        layout.rightToLeft = viewHolder.more.id
        layout.marginEnd = AndroidUtilities.newDp(context, 10F)
        layout.width = AndroidUtilities.newDp(context, 130F)
        actionButton.layoutParams = layout

        // A status outside 1 to 3, or a null user, hides the button after it was just made
        // visible.
        when (user?.messageRequestStatus) {
            2 -> {
                actionButton.text = context.getString(R.string.rejected)
                actionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_fluent_dismiss_20_filled,
                    0,
                    0,
                    0
                )
            }
            1 -> {
                actionButton.text = context.getString(R.string.waiting)
                actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fluent_shifts_activity_20_filled,
                    0, 0, 0)
            }
            3 -> {
                actionButton.text = context.getString(R.string.accepted)
                actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fluent_checkmark_20_filled, 0, 0, 0)
            }
            else -> actionButton.isVisible = false
        }
    }

    /**
     * Same layout idea as received requests, but the delete icon sits at the right, the button is
     * 120dp wide, and delete sends the user id along with the request id.
     */
    private fun configureSentMessageRequestButton(viewHolder: ItemViewHolder, user: ProfileData?, context: Context, position: Int) {
        viewHolder.delete.isVisible = true
        viewHolder.delete.setOnClickListener { v ->
            deleteMessageRequest(v, position)
            listener?.onDelete(user?.messageRequestId ?: 0, user?.id)
        }

        val actionButton = viewHolder.actionButton
        actionButton.isVisible = true
        actionButton.textSize = 14f
        val layout = actionButton.layoutParams as ConstraintLayout.LayoutParams
        layout.rightToLeft = viewHolder.delete.id
        layout.marginEnd = AndroidUtilities.newDp(context, 10F)
        layout.width = AndroidUtilities.newDp(context, 120F)
        actionButton.layoutParams = layout

        // Status labels differ from received requests for 1 and 2. Any other status hides the
        // button.
        when (user?.messageRequestStatus) {
            2 -> {
                actionButton.text = context.getString(R.string.cancelled)
                actionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_fluent_dismiss_20_filled,
                    0, 0, 0
                )
            }
            1 -> {
                actionButton.text = context.getString(R.string.on_waiting)
                actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fluent_shifts_activity_20_filled,
                    0, 0, 0)
            }
            3 -> {
                actionButton.text = context.getString(R.string.accepted)
                actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fluent_checkmark_20_filled, 0, 0, 0)
            }
            else ->
                actionButton.isVisible = false
        }
    }

    /**
     * The id equals the position, so an item's id changes when a row above it is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
