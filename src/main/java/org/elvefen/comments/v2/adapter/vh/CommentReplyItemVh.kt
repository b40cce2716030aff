/*
 * Shows one reply comment as a RecyclerView row and turns the row's taps and long presses into
 * calls on the callback. bind stores the CommentReplyItemModel in commentModel and fills the name,
 * relative date, avatar, badges and selection state. It shows either the text or a sticker. Click
 * handlers and menu actions read commentModel only when they run, so they act on whichever item is
 * bound at that moment. A long press builds a context menu whose entries depend on ownership and
 * the post-author flag, and the list's layout is frozen until the menu is dismissed.
 */
package org.elvefen.comments.v2.adapter.vh

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub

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

import java.util.ArrayList
import java.util.Locale

import org.elvefen.comments.v2.adapter.BaseCommentInterface
import org.elvefen.comments.v2.adapter.BaseCommentViewHolder
import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.comments.v2.adapter.canDeleteComment
import org.elvefen.comments.v2.adapter.models.CommentReplyItemModel
import org.elvefen.comments.v2.adapter.view.CommentStickerView
import org.elvefen.copyToClipboard
import org.elvefen.getUserAvatar
import org.elvefen.setUserRightBadgeView
import org.elvefen.utils.DateParser
import org.signal.core.util.logging.Log
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView
import org.thoughtcrime.securesms.components.menu.ActionItem
import org.thoughtcrime.securesms.components.menu.SignalContextMenu
import org.thoughtcrime.securesms.databinding.LayoutReplyItemBinding
import org.thoughtcrime.securesms.mms.GlideRequests
import org.thoughtcrime.securesms.util.DateUtils
import org.thoughtcrime.securesms.util.ViewUtil
import org.thoughtcrime.securesms.util.views.Stub

class CommentReplyItemVh(
    val b: LayoutReplyItemBinding,
    val callback: BaseCommentInterface,
    private val glideRequest: GlideRequests,
    private val tgsRequest: TGSRequestManager
) : BaseCommentViewHolder(b), View.OnClickListener, View.OnLongClickListener {

    /**
     * Null until the first bind with a CommentReplyItemModel. It is kept across later binds whose
     * item is another type.
     */
    private var commentModel: CommentReplyItemModel? = null
    /**
     * The sticker view is inflated on the first get(). Callers check resolved() first, so
     * text-only rows never inflate it.
     */
    private var stickerStub: Stub<CommentStickerView> = Stub(itemView.findViewById<ViewStub>(R.id.sticker_view_stub))

    // Nearest RecyclerView ancestor of this item, if any
    private val parentRecyclerView: RecyclerView? by lazy {
        // Walks up the view tree from the item. Because the value is lazy, the first result is
        // kept for the life of the holder, and that includes null if it is first read while the
        // item is detached.
        var parent = itemView.parent
        while (parent != null && parent !is RecyclerView) {
            parent = parent.parent
        }
        parent as? RecyclerView
    }

    /**
     * Listeners are set once per holder, not on each bind. They rely on commentModel to know which
     * comment is current.
     */
    init {
        b.root.setOnLongClickListener(this)
        b.replyButton.setOnClickListener(this)
        b.usernameView.setOnClickListener(this)
        b.avatar.setOnClickListener(this)
    }

    override fun viewType(): Int {
        return 2
    }

    /**
     * Items of other types are ignored, and so is a model with a null comment. In both cases the
     * views keep whatever a previous bind put there.
     */
    override fun bind(item: BaseCommentViewItem, position: Int) {
        if (item is CommentReplyItemModel) {
            this.commentModel = item
            val context = b.root.context
            if (item.comment != null) {
                item.comment?.let {
                    val usernameView = b.usernameView
                    // Falls back to profileName only when username is null; an empty username is
                    // shown as is.
                    usernameView.text = it.user.username ?: it.user.profileName
                    val createdAt = it.createdAt
                    // If the date is missing or can't be parsed, the map yields null and the date
                    // text is cleared.
                    b.dateView.text = createdAt?.let { date -> DateParser().getDateTimeInMilliseconds(date) }
                        ?.let { timeMs ->
                            DateUtils.getBriefRelativeTimeSpanString(context, Locale.getDefault(),
                                timeMs.toLong()
                            )
                        }
                    b.commentTextView.text = it.content
                    // A null isSelf counts as someone else's comment, so the reply button stays
                    // visible.
                    b.replyButton.visibility = if (it.user.isSelf == true) View.GONE else View.VISIBLE
                    context.setUserRightBadgeView(usernameView, it.user.membershipTypes)
                    bindAvatarView(b.avatar, it.user.avatar, it.user.id, it.user.username, it.user.profileName)
                    // Highlights the row while this comment is the current reply target.
                    b.root.isSelected = it.id == callback.selectedCommentIdForReply
                    b.authorView.visibility = if (it.user.id == callback.postAuthorId) View.VISIBLE else View.GONE
                    
                    // Text is shown unless type is 2 and stickerInfo is present. For example, type
                    // 2 with a null stickerInfo still shows the text.
                    if (it.type == null || it.type != 2 || it.stickerInfo == null) {
                        b.commentTextView.visibility = View.VISIBLE
                        // Holders are reused, so a row that once showed a sticker must hide it
                        // here. The check avoids inflating the stub just to hide it.
                        if (stickerStub.resolved()) {
                            stickerStub.get().visibility = View.GONE
                        }
                    } else if (it.stickerInfo != null) {
                        b.commentTextView.visibility = View.GONE
                        stickerStub.get().visibility = View.VISIBLE
                        // The first sticker bound on this holder inflates the stub here.
                        stickerStub.get().setSticker(glideRequest, tgsRequest, it.stickerInfo)
                    }
                }
            }
        }
    }

    /**
     * Chooses the avatar source. An empty or null URL, or a destroyed or finishing Activity, gives
     * the generated avatar from getUserAvatar. Otherwise Glide loads the URL and falls back to the
     * generated avatar on failure. Without a userId no fallback image is set.
     */
    private fun bindAvatarView(
        view: AvatarView,
        url: String?,
        userId: Int?,
        username: String?,
        profileName: String?
    ) {
        if (!url.isNullOrEmpty()) {
            val context = itemView.context
            // Glide.with throws IllegalArgumentException for a destroyed Activity, so that case is
            // handled before the request. The catch below covers the same exception.
            if (context is Activity && (context.isDestroyed || context.isFinishing)) {
                userId?.let {
                    view.setImage(context.getUserAvatar(it, username ?: profileName))
                }
                return
            }
            
            try {
                Glide.with(context)
                    .load(url)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .circleCrop()
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            userId?.let {
                                val context = itemView.context
                                // This fallback passes profileName before username, while the
                                // other fallbacks pass username first.
                                view.setImage(context.getUserAvatar(it, profileName ?: username))
                            }
                            // Returning true tells Glide the failure is handled, so it does not
                            // apply an error drawable to the target.
                            return true
                        }
                        
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            view.setImage(resource)
                            // Returning true stops Glide from setting the drawable on the target
                            // itself. The image reaches the view only through setImage.
                            return true
                        }
                    })
                    .into(view.imageView)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Failed to load avatar with Glide, activity may be destroyed", e)
                userId?.let {
                    view.setImage(context.getUserAvatar(it, username ?: profileName))
                }
            }
        } else {
            // Clears any pending Glide request on the reused image view, so a late load for an
            // earlier user cannot replace the generated avatar.
            glideRequest.clear(view.imageView)
            userId?.let {
                val context = b.root.context
                view.setImage(context.getUserAvatar(it, username ?: profileName))
            }
        }
    }

    /**
     * Builds the entries in a fixed order: Reply, Copy, Delete, Complaint. For another user's
     * reply seen by someone who is not the post author, Reply, Copy and Complaint are added, plus
     * Delete if canDeleteComment allows it. For your own reply, only Copy and possibly Delete are
     * added.
     */
    private fun showMenu(view: View, isMyComment: Boolean) {
        val context = b.root.context
        val actionItems = ArrayList<ActionItem>()
        
        // Own comments get no Reply entry.
        if (!isMyComment) {
            actionItems.add(ActionItem(
                R.drawable.ic_fluent_arrow_reply_24_regular,
                context.getString(R.string.reply),
                action = Runnable {
                    commentModel?.comment?.let {
                        callback.onReplySelected(it.user, it.id)
                    }
                }
            ))
        }
        
        actionItems.add(ActionItem(R.drawable.ic_fluent_copy_24_regular,
            context.getString(R.string.PaymentsAddMoneyFragment__copy),
            action = Runnable {
                commentModel?.comment?.content?.let {
                    context.copyToClipboard(it)
                }
            }))
        
        // Whether Delete appears is decided by canDeleteComment from ownership and
        // callback.isPostAuthor.
        if (canDeleteComment(isMyComment, callback.isPostAuthor)) {
            actionItems.add(ActionItem(
                R.drawable.ic_fluent_delete_24_regular,
                context.getString(R.string.delete),
                action = Runnable {
                    commentModel?.comment?.let {
                        callback.onDeleteComment(it.id)
                    }
                }
            ))
        }
        
        // Complaint is only offered when the comment is someone else's and the viewer is not the
        // post author.
        if (!isMyComment && !callback.isPostAuthor) {
            actionItems.add(ActionItem(
                R.drawable.ic_fluent_warning_24_regular,
                context.getString(R.string.complaint),
                R.color.signal_colorError,
                Runnable {
                    commentModel?.comment?.let {
                        callback.onComplaintSelected(it.id)
                    }
                }
            ))
        }
        
        // Marks the anchor and the row as selected and disables the anchor. onDismiss undoes all
        // three.
        view.isSelected = true
        view.isEnabled = false
        b.root.isSelected = true
        
        // Fall back to the direct parent when no RecyclerView ancestor exists
        val containerView = parentRecyclerView
            ?: b.root.parent as? ViewGroup
        
        if (containerView == null) return
        
        SignalContextMenu.Builder(view, containerView)
            .offsetX(ViewUtil.dpToPx(12))
            .offsetY(ViewUtil.dpToPx(12))
            .preferredVerticalPosition(SignalContextMenu.VerticalPosition.BELOW)
            .disableItemsReverseWhenShowingAbove()
            .onDismiss {
                view.isSelected = false
                view.isEnabled = true
                b.root.isSelected = false
                // Recomputes selection from selectedCommentIdForReply instead of just clearing it,
                // so a row that is still the reply target stays highlighted.
                commentModel?.let { clearSelect(it) }
                parentRecyclerView?.suppressLayout(false)
            }
            .show(actionItems)
        
        // Freezes RecyclerView layout while the menu is anchored to this row. The matching
        // suppressLayout(false) is in onDismiss.
        parentRecyclerView?.suppressLayout(true)
    }

    /**
     * Stops the sticker animation when the holder is recycled. The check keeps this from inflating
     * a stub that was never used.
     */
    override fun onViewRecycled() {
        if (stickerStub.resolved()) {
            stickerStub.get().clearAnimatedDrawable()
        }
    }

    /**
     * Sets selection on itemView, which is the root of the binding, to match whether this item is
     * the current reply target.
     */
    override fun clearSelect(item: BaseCommentViewItem) {
        if (item is CommentReplyItemModel) {
            itemView.isSelected = item.comment?.id == callback.selectedCommentIdForReply
        }
    }

    override fun blink() {
        val view = b.root
        animateBackground(view)
    }

    /**
     * Uses the current background color if the background is a ColorDrawable, and a theme color
     * otherwise. Alpha runs 1 to 0.5 to 1 in 500 ms. With repeatCount 2 it plays three times, 1500
     * ms in all.
     */
    private fun animateBackground(view: View) {
        val backgroundDrawable = view.background
        val originalColor = (backgroundDrawable as? ColorDrawable)?.color
            ?: ContextCompat.getColor(view.context, R.color.link_color_background_secondary)
        
        val animator = ValueAnimator.ofFloat(1f, 0.5f, 1f)
        animator.duration = 500
        animator.repeatCount = 2
        animator.addUpdateListener { animation ->
            val alpha = animation.animatedValue as Float
            // Replaces only the alpha byte of the color. For example, a value of 0.5 gives (0.5 *
            // 255).toInt() = 127.
            view.setBackgroundColor(ColorUtils.setAlphaComponent(originalColor, (alpha * 255).toInt()))
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // At the end the background becomes item_selector, not the drawable the row had
                // before the blink.
                view.setBackgroundResource(R.drawable.item_selector)
            }
        })
        animator.start()
    }

    /**
     * The reply button highlights the row and makes this comment the reply target. The username
     * and avatar both open the author's profile. Nothing happens while no comment is bound.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            b.replyButton.id -> {
                commentModel?.comment?.let {
                    b.root.isSelected = true
                    callback.onReplySelected(it.user, it.id)
                }
            }
            b.usernameView.id, b.avatar.id -> {
                commentModel?.comment?.user?.let {
                    callback.openProfile(it.id, it.isSelf)
                }
            }
        }
    }

    override fun onLongClick(v: View?): Boolean {
        // The menu is anchored on the text view when it is shown, else on the row, and a null
        // isSelf is treated as not your own comment.
        showMenu(if (b.commentTextView.visibility == View.VISIBLE) b.commentTextView else b.root,
            commentModel?.comment?.user?.isSelf == true)
        // Returning true consumes the long press.
        return true
    }

    companion object {
        private const val TAG = "CommentReplyItemVh"
    }

    /**
     * Does nothing for this row type, so both arguments are ignored.
     */
    override fun setReplyData(repliesList: List<BaseCommentViewItem>?, otherRepliesCount: Int?) {}
}
