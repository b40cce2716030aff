/*
 * Shows comments and their replies as one flat RecyclerView list, with each reply placed right
 * after its parent comment. The adapter owns a single mutable list of CommentItem entries:
 * buildCommentItems flattens comments, postList appends only entries not yet present, and
 * addCommentItem inserts one new comment at the top or one reply under its parent. Two view
 * holders bind comments and replies, load avatars with Glide and fall back to a generated avatar.
 * Partial rebinds go through string payloads: "clear_select" when the popup menu closes, and
 * "blink" from startBlinkAnimation, which fades the row background.
 */
package org.elvefen.comments.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.Locale
import org.elvefen.comments.viewmodel.CommentsViewModel
import org.elvefen.getUserAvatar
import org.elvefen.openProfile
import org.elvefen.request.models.Comment
import org.elvefen.request.models.ProfileData
import org.elvefen.utils.ContextUtils
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView
import org.thoughtcrime.securesms.util.DateUtils

/**
 * viewModel supplies the user id that decides the author label on replies. onComplaint receives
 * the id of the comment or reply picked in the popup menu.
 */
class CommentsAdapter(
    private val viewModel: CommentsViewModel, private val onComplaint: (id: Long) -> Unit,
) : RecyclerView.Adapter<CommentsAdapter.BaseViewHolder>() {

    /**
     * Display order equals list order, so a Comment entry is followed by its Reply entries. Every
     * notify call in this adapter uses indices into this list.
     */
    private val items: MutableList<CommentItem> = mutableListOf()

    /**
     * Returns the index where the item landed. New comments go to index 0 and a reply goes one
     * past its parent. If the parent id is not found, getPositionById returns -1 and the reply
     * lands at index 0.
     */
    fun addCommentItem(commentItem: CommentItem): Int {
        return when (commentItem) {
            is CommentItem.Comment -> {
                items.add(0, commentItem)
                notifyItemInserted(0)
                0
            }

            is CommentItem.Reply -> {
                val position = getPositionById(commentItem.reply.parent_id)
                items.add(position + 1, commentItem)
                notifyItemInserted(position + 1)
                position + 1
            }
        }
    }

    /**
     * Flattens comments into display order. For comment A with replies a1 and a2, then comment B
     * with none, the result is A, a1, a2, B.
     */
    fun buildCommentItems(comments: List<Comment>): List<CommentItem> {
        val result = mutableListOf<CommentItem>()

        for (comment in comments) {
            result.add(CommentItem.Comment(comment))
            result.addAll(comment.replies.map { CommentItem.Reply(it) })
        }

        return result
    }

    /**
     * Adds entries that are not yet shown. Entries already present are neither updated nor
     * removed.
     */
    fun postList(comments: List<Comment>) {
        val itemsList = buildCommentItems(comments)

        // Keeps a new entry only if no existing entry of the same kind has its id, so a Comment
        // and a Reply sharing an id never count as duplicates. Each new entry is checked against
        // the whole current list.
        val diff = itemsList.asSequence()
            .filter { newItem ->
                !items.any { oldItem ->
                    when {
                        newItem is CommentItem.Comment && oldItem is CommentItem.Comment -> newItem.comment.id == oldItem.comment.id
                        newItem is CommentItem.Reply && oldItem is CommentItem.Reply -> newItem.reply.id == oldItem.reply.id
                        else -> false
                    }
                }
            }.toList()

        // New entries are appended at the end rather than placed by position, so a new reply to a
        // comment already shown ends up after all other rows. With 10 items and 3 new ones, rows
        // 10 to 12 are reported as inserted. An empty diff sends no notification.
        if (diff.isNotEmpty()) {
            items.addAll(diff)
            notifyItemRangeInserted(items.size - diff.size, diff.size)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is CommentItem.Comment -> VIEW_TYPE_COMMENT
            is CommentItem.Reply -> VIEW_TYPE_REPLY
        }
    }

    /**
     * Any view type other than VIEW_TYPE_COMMENT gets the reply layout and ReplyViewHolder, so
     * both checks here must stay in step with getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val layout = if (viewType == VIEW_TYPE_COMMENT) {
            R.layout.layout_comment_item
        } else {
            R.layout.layout_reply_item
        }

        // Passing attachToRoot as false is required because RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (viewType == VIEW_TYPE_COMMENT) CommentViewHolder(view) else ReplyViewHolder(
            view
        )
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Only the first payload is read. An unrecognised payload does nothing, and the row keeps
        // its previous binding. With no payloads, the call falls through to the full bind below.
        if (payloads.isNotEmpty()) {
            when (payloads[0]) {
                "clear_select" -> holder.clearSelect(items[position])
                "blink" -> holder.blink()
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    /**
     * Sends "clear_select" to every row, one notification per index, so each holder's clearSelect
     * runs without a full rebind. It is called when the popup menu is dismissed.
     */
    fun clearSelect() {
        items.forEachIndexed { index, i ->
            notifyItemChanged(index, "clear_select")
        }
    }

    /**
     * Linear scan that returns the first index whose comment or reply id equals itemId, or -1 if
     * none matches. Comments and replies are searched together, so a shared id resolves to
     * whichever entry comes first.
     */
    fun getPositionById(itemId: Long): Int {
        items.forEachIndexed { index, commentItem ->
            when (commentItem) {
                is CommentItem.Comment -> {
                    if (commentItem.comment.id == itemId) {
                        return index
                    }
                }

                is CommentItem.Reply -> {
                    if (commentItem.reply.id == itemId) {
                        return index
                    }
                }
            }
        }
        return -1
    }

    /**
     * Causes a payload rebind, so the holder at position runs blink instead of bind.
     */
    fun startBlinkAnimation(position: Int) {
        notifyItemChanged(position, "blink")
    }

    /**
     * Shared contract that lets onBindViewHolder call bind, clearSelect and blink without knowing
     * which kind of row it holds.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: CommentItem)
        abstract fun clearSelect(commentItem: CommentItem)
        abstract fun blink()
    }

    inner class CommentViewHolder(itemView: View) : BaseViewHolder(itemView) {
        internal val avatarView = itemView.findViewById<AvatarView>(R.id.avatar)
        private val usernameView: TextView = itemView.findViewById(R.id.username_view)
        private val commentTextView: TextView = itemView.findViewById(R.id.comment_text_view)
        private val dateView = itemView.findViewById<TextView>(R.id.date_view)
        private val replyButton = itemView.findViewById<TextView>(R.id.reply_button)
        private val actionView: ImageView = itemView.findViewById(R.id.action)
        private val authorView: TextView = itemView.findViewById(R.id.author_view)

        override fun bind(item: CommentItem) {
            // The unchecked cast relies on getItemViewType sending only Comment entries to this
            // holder.
            val comment = (item as CommentItem.Comment).comment

            // Prefers the small avatar URL when it is non-empty and otherwise uses the plain
            // avatar field. Only a null result skips the network load.
            val avatarUrl = comment.user?.avatars?.small?.url?.takeIf { it.isNotEmpty() }
                ?: comment.user?.avatar

            if (avatarUrl != null) {
                Glide.with(itemView.context)
                    .load(avatarUrl)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .circleCrop()
                    .listener(object : RequestListener<Drawable?> {
                        // Returning true tells Glide the failure is handled, so it leaves the
                        // target alone and the avatar generated from id and name stays visible.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            comment.user?.let {
                                val avatar = getUserAvatar(
                                    itemView.context,
                                    it.id,
                                    it.profileName ?: it.username
                                )
                                avatarView.setImage(avatar)
                            }
                            return true
                        }

                        // Returning true stops Glide from setting the drawable on the image view
                        // itself. The image is passed to AvatarView.setImage instead.
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            avatarView.setImage(resource)
                            return true
                        }
                    })
                    .into(avatarView.imageView)
            } else {
                // Clears any request left from an earlier binding of this recycled holder, so a
                // late result cannot replace the generated avatar. This path passes username
                // first, while the failure path passes profileName first.
                Glide.with(itemView.context).clear(avatarView.imageView)
                comment.user?.let {
                    val avatar = getUserAvatar(
                        itemView.context,
                        it.id,
                        it.username ?: it.profileName
                    )
                    avatarView.setImage(avatar)
                }
            }

            // For the user's own comment, the self profile opens without an id. For anyone else
            // the user id is needed, so a comment without a user makes the click do nothing.
            val openProfile = View.OnClickListener {
                if (comment.isSelf) {
                    openProfile(itemView.context, isSelf = true)
                } else {
                    comment.user?.let {
                        openProfile(itemView.context, it.id)
                    }
                }
            }
            avatarView.setOnClickListener(openProfile)
            usernameView.setOnClickListener(openProfile)
            usernameView.text = comment.user?.username
            commentTextView.text = comment.comment
            // DateParser can yield null, and then the date text is set to null instead of keeping
            // a recycled row's date.
            val createdAt = DateParser().getDateTimeInMilliseconds(comment.created_at)
            dateView.text = createdAt?.let {
                DateUtils.getBriefRelativeTimeSpanString(
                    itemView.context,
                    Locale.getDefault(),
                    it.toLong()
                )
            }

            // The membership badge is set as the right-hand drawable on every bind, which replaces
            // whatever a recycled row showed.
            usernameView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextUtils.getUserBadge(itemView.context, comment.user?.membershipTypes),
                null
            )

            // The menu needs the author's profile, so comments without a user have no working
            // menu.
            actionView.setOnClickListener {
                comment.user?.let {
                    showMenu(itemView, actionView, comment.id, it, comment.isSelf)
                }
            }
        }

        override fun clearSelect(commentItem: CommentItem) {
            if (commentItem is CommentItem.Comment) {

            }
        }

        /**
         * Comments and replies share the adapter's background fade.
         */
        override fun blink() {
            animateBackground(itemView)
        }
    }

    inner class ReplyViewHolder(itemView: View) : BaseViewHolder(itemView) {
        internal val avatarView = itemView.findViewById<AvatarView>(R.id.avatar)
        private val usernameView: TextView = itemView.findViewById(R.id.username_view)
        private val commentTextView: TextView = itemView.findViewById(R.id.comment_text_view)
        private val dateView = itemView.findViewById<TextView>(R.id.date_view)
        private val replyButton = itemView.findViewById<TextView>(R.id.reply_button)
        private val actionView = itemView.findViewById<ImageView>(R.id.action)
        private val authorView = itemView.findViewById<TextView>(R.id.author_view)

        override fun bind(item: CommentItem) {
            // Unlike comments, replies read only the avatar field, and an empty string counts as
            // no URL.
            val reply = (item as CommentItem.Reply).reply
            val avatarUrl = reply.user?.avatar
            if (!avatarUrl.isNullOrEmpty()) {
                Glide.with(itemView.context)
                    .load(avatarUrl)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .circleCrop()
                    .listener(object : RequestListener<Drawable?> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            reply.user?.let {
                                val avatar = getUserAvatar(
                                    itemView.context,
                                    it.id,
                                    it.profileName ?: it.username
                                )
                                avatarView.setImage(avatar)
                            }
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            avatarView.setImage(resource)
                            return true
                        }
                    })
                    .into(avatarView.imageView)
            } else {
                // Builds a generated avatar from the user id and name, trying username first.
                reply.user?.let {
                    val avatar = getUserAvatar(
                        itemView.context,
                        it.id,
                        it.username ?: it.profileName
                    )
                    avatarView.setImage(avatar)
                }
            }

            usernameView.text = reply.user?.username
            commentTextView.text = reply.comment
            val createdAt = DateParser().getDateTimeInMilliseconds(reply.created_at)
            dateView.text = createdAt?.let {
                DateUtils.getBriefRelativeTimeSpanString(
                    itemView.context,
                    Locale.getDefault(),
                    it.toLong()
                )
            }
            val openProfile = View.OnClickListener {
                if (reply.isSelf) {
                    openProfile(itemView.context, isSelf = true)
                } else {
                    reply.user?.let {
                        openProfile(itemView.context, it.id)
                    }
                }
            }
            avatarView.setOnClickListener(openProfile)
            usernameView.setOnClickListener(openProfile)

            usernameView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextUtils.getUserBadge(itemView.context, reply.user?.membershipTypes),
                null
            )

            // Shows the author label when the reply's user id equals the view model's userId. A
            // reply without a user compares -1, which hides the label unless userId is also -1.
            authorView.visibility =
                if ((reply.user?.id ?: -1) == viewModel.userId) View.VISIBLE else View.GONE

            // The user's own replies get no reply button. A click only marks the row selected, and
            // only when the reply has a user.
            replyButton.visibility = if (reply.isSelf) View.GONE else View.VISIBLE
            replyButton.setOnClickListener {
                reply.user?.let {
                    itemView.isSelected = true
                }
            }
            actionView.setOnClickListener {
                reply.user?.let {
                    showMenu(itemView, actionView, reply.id, it, reply.isSelf)
                }
            }
        }

        override fun clearSelect(commentItem: CommentItem) {
            if (commentItem is CommentItem.Reply) {

            }
        }

        override fun blink() {
            animateBackground(itemView)
        }
    }

    /**
     * Builds a new popup on each call. The final PopupWindow argument makes it focusable, so a
     * touch outside closes it, and every dismissal sends clear_select to all rows.
     */
    private fun showMenu(
        itemView: View,
        v: View,
        commentId: Long,
        user: ProfileData,
        isMyComment: Boolean
    ) {
        val popupView = LayoutInflater.from(itemView.context).inflate(
            R.layout.layout_comment_context_menu,
            null
        )

        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        popupWindow.setOnDismissListener {
            clearSelect()
        }

        popupView.findViewById<TextView>(R.id.reply).let {
            // The reply entry is hidden for the user's own comment. When shown, tapping it only
            // closes the menu.
            it.visibility = if (isMyComment) View.GONE else View.VISIBLE
            it.setOnClickListener {
                popupWindow.dismiss()
            }
        }
        // Reports the comment or reply id to the adapter's owner before closing the menu.
        popupView.findViewById<TextView>(R.id.complaint).setOnClickListener {
            onComplaint(commentId)
            popupWindow.dismiss()
        }
        // Marks the anchor row selected while the menu is shown below the action icon.
        itemView.isSelected = true
        popupWindow.showAsDropDown(v)
    }

    /**
     * Fades the row's alpha from 255 down to 127 at the midpoint and back to 255. It uses the
     * row's solid colour when the background is a ColorDrawable, and otherwise the secondary link
     * background colour.
     */
    fun animateBackground(view: View) {
        val currentBg = view.background as? ColorDrawable
        val originalColor = currentBg?.color ?: ContextCompat.getColor(
            view.context,
            R.color.link_color_background_secondary
        )

        // A repeatCount of 2 runs the 500 ms cycle three times, 1.5 s in all.
        val animator = ValueAnimator.ofFloat(1f, 0.5f, 1f).apply {
            duration = 500
            repeatCount = 2
            addUpdateListener { animation ->
                val fraction = animation.animatedValue as Float
                view.setBackgroundColor(
                    ColorUtils.setAlphaComponent(
                        originalColor,
                        (255 * fraction).toInt()
                    )
                )
            }
            // At the end, the row gets the item_selector drawable back, replacing whatever
            // background it had before the blink.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.setBackgroundResource(R.drawable.item_selector)
                }
            })
        }
        animator.start()
    }

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_COMMENT = 0
        private const val VIEW_TYPE_REPLY = 1
    }

}
