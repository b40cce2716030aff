/*
 * Binds one comment row: avatar, name, badges, relative date, and a body that is text, a sticker
 * or a super-like amount, plus an inline nested list of its replies. bind stores the
 * CommentItemModel and drives setReplyData and the content branch, while click and long-click
 * handlers read that stored model and forward actions to the BaseCommentInterface callback.
 * Replies are shown in a child RecyclerView with its own CommentsAdapter, which shares the same
 * callback and request managers. The "see replies", loading and "hide" controls swap visibility as
 * replies are requested, delivered or collapsed, and a long click opens a context menu whose items
 * depend on who wrote the comment and who owns the post.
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
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.util.Locale
import org.elvefen.comments.v2.adapter.BaseCommentInterface
import org.elvefen.comments.v2.adapter.BaseCommentViewHolder
import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.comments.v2.adapter.CommentsAdapter
import org.elvefen.comments.v2.adapter.canDeleteComment
import org.elvefen.comments.v2.adapter.models.CommentItemModel
import org.elvefen.comments.v2.adapter.view.CommentStickerView
import org.elvefen.copyToClipboard
import org.elvefen.getUserAvatar
import org.elvefen.setUserRightBadgeView
import org.elvefen.super_like.util.superLikeIcon14SizeForCount
import org.elvefen.utils.ContextUtils.setLeadingIconUrl
import org.elvefen.utils.ContextUtils.setTopSupporterBadge
import org.elvefen.utils.DateParser
import org.signal.core.util.logging.Log
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView
import org.thoughtcrime.securesms.components.menu.ActionItem
import org.thoughtcrime.securesms.components.menu.SignalContextMenu
import org.thoughtcrime.securesms.databinding.LayoutCommentItemBinding
import org.thoughtcrime.securesms.mms.GlideRequests
import org.thoughtcrime.securesms.util.DateUtils
import org.thoughtcrime.securesms.util.ViewUtil
import org.thoughtcrime.securesms.util.views.Stub

/**
 * Keeps the last bound model in commentModel, so click handlers and menu actions act on whatever
 * row the holder currently shows; rebinding replaces it.
 */
class CommentItemVh(
    val b: LayoutCommentItemBinding,
    val callback: BaseCommentInterface,
    private val glideRequest: GlideRequests,
    private val tgsRequest: TGSRequestManager
) :
    BaseCommentViewHolder(b), View.OnClickListener, View.OnLongClickListener {

    /**
     * Null until the first bind with a CommentItemModel; every handler reads it with ?., so events
     * before binding do nothing.
     */
    private var commentModel: CommentItemModel? = null
    /**
     * Inner views found lazily by loadingStubHelper and recyclerStubHelper and kept here, so the
     * findViewById lookups are not repeated once they succeed.
     */
    private var loadingView: CircularProgressIndicator? = null
    private var repliesRecycler: RecyclerView? = null
    /**
     * Walks up from itemView until it meets a RecyclerView. Kotlin lazy caches the first result,
     * including null, so reading it before the row is attached would fix null for the holder's
     * lifetime; it is read only from showMenu, after a long click on the row.
     */
    private val parentRecyclerView: RecyclerView? by lazy {
        var parent = itemView.parent
        while (parent != null && parent !is RecyclerView) {
            parent = parent.parent
        }
        parent as? RecyclerView
    }

    private var stickerStub: Stub<CommentStickerView>
    private var recyclerStub: Stub<View>
    private var loadingStub: Stub<View>
    /**
     * One adapter per holder for the nested replies; init attaches it to the replies list,
     * setReplyData refills it and the hide button clears it.
     */
    private val repliesAdapter = CommentsAdapter(callback, glideRequest, tgsRequest)

    init {
        stickerStub = Stub(itemView.findViewById(R.id.sticker_view_stub))
        recyclerStub = ViewUtil.findStubById(b.root, R.id.replies_view_stub)
        loadingStub = ViewUtil.findStubById(b.root, R.id.loading_view_stub)
        with(b) {
            replyButton.setOnClickListener(this@CommentItemVh)
            usernameView.setOnClickListener(this@CommentItemVh)
            avatar.setOnClickListener(this@CommentItemVh)
            replies.setOnClickListener(this@CommentItemVh)
            hide.setOnClickListener(this@CommentItemVh)
            rootLayout.setOnLongClickListener(this@CommentItemVh)
            // stickerStub.get() is called here, at construction, so the click listener is attached
            // before any sticker is bound.
            stickerStub.get().setOnClickListener(this@CommentItemVh)
            // The replies list is set up once per holder: a vertical LinearLayoutManager and no
            // item animator, so replaceData and clearData swap rows without change animations.
            recyclerStubHelper()?.let {
                it.layoutManager = LinearLayoutManager(it.context)
                it.adapter = repliesAdapter
                it.itemAnimator = null
            }
        }
    }

    /**
     * Items that are not a CommentItemModel are ignored and leave the previous model and views in
     * place. The reply area is restored first through setReplyData from the model's cached replies
     * and its otherRepliesCount, so a recycled row shows the replies that were loaded before.
     */
    override fun bind(item: BaseCommentViewItem, position: Int) {
        if (item is CommentItemModel) {
            commentModel = item
        } else return
        val context = b.root.context
        with(b) {
            commentModel?.let { commentModel ->
                commentModel.comment?.let { comment ->
                    setReplyData(commentModel.replies, comment.otherRepliesCount)
                    context.setUserRightBadgeView(usernameView, comment.user.membershipTypes)
                    // Only the row at adapter position 0 shows the firstComment view.
                    if (position == 0) {
                        this.firstComment.visibility = View.VISIBLE
                    } else {
                        this.firstComment.visibility = View.GONE
                    }
                    bindAvatarView(
                        avatar,
                        comment.user.avatar,
                        comment.user.id,
                        comment.user.username,
                        comment.user.profileName,
                    )
                    // Highlights the row while it is the comment being replied to; clearSelect
                    // applies the same test again after the menu closes.
                    root.isSelected = comment.id == callback.selectedCommentIdForReply
                    // The author label is shown only when the commenter's id equals the post
                    // author id.
                    authorView.isGone = comment.user.id != callback.postAuthorId
                    // Falls back to profileName when username is null; if both are null the text
                    // is null.
                    usernameView.text = comment.user.username ?: comment.user.profileName
                    b.topSupporterBadge.setTopSupporterBadge(comment.user.level)
                    // A null createdAt leaves the date empty. The rest of the row is still bound.
                    dateView.text = comment.createdAt?.let { DateParser().getDateTimeInMilliseconds(it) }
                        ?.let { DateUtils.getBriefRelativeTimeSpanString(context, Locale.getDefault(), it) }
                    // Hidden only when isSelf is exactly true; a null or false isSelf shows the
                    // reply button.
                    replyButton.isVisible = comment.user.isSelf != true
                    context.setUserRightBadgeView(usernameView, comment.user.membershipTypes)
                    // Type 1 is plain text, 2 is a sticker and 3 is a super-like. Type 2 without
                    // stickerInfo is shown as text; any other type leaves the content views
                    // unchanged.
                    when (if (comment.type == 2 && comment.stickerInfo == null) 1 else comment.type) {
                        1 -> {
                            commentTextView.text = comment.content
                            commentTextView.visibility = View.VISIBLE
                            superLikeAmount.visibility = View.GONE
                            // When a recycled row switches from a sticker back to text, the
                            // sticker view is hidden, but only when stickerStub reports
                            // resolved().
                            if (stickerStub.resolved()) {
                                stickerStub.get().visibility = View.GONE
                            }
                        }

                        2 -> {
                            // The when above maps type 2 without stickerInfo to 1, so this let
                            // always runs here; it gives setSticker a non-null value.
                            comment.stickerInfo?.let {
                                commentTextView.visibility = View.GONE
                                superLikeAmount.visibility = View.GONE
                                stickerStub.get().visibility = View.VISIBLE
                                stickerStub.get().setSticker(glideRequest, tgsRequest, it)
                            }
                        }

                        3 -> {
                            commentTextView.visibility = View.VISIBLE
                            superLikeAmount.visibility = View.VISIBLE
                            // Blank or null content shows the SuperLike_send string instead.
                            commentTextView.text =
                                comment.content?.ifBlank { null }
                                    ?: context.getString(R.string.SuperLike_send)
                            // A null amount keeps whatever text and icon the amount view held from
                            // an earlier bind, while the view is still made visible. The icon size
                            // comes from superLikeIcon14SizeForCount for the converted amount.
                            comment.superLikeAmount?.let {
                                val amount = it.toInt()
                                superLikeAmount.text = "x$amount"
                                superLikeAmount.setLeadingIconUrl(
                                    comment.coinSkinIconUrl,
                                    14,
                                    superLikeIcon14SizeForCount(amount)
                                )
                            }
                            if (stickerStub.resolved()) {
                                stickerStub.get().visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Three paths end in a placeholder from getUserAvatar: a null or empty url, a destroyed or
     * finishing Activity, and a Glide failure or exception. Without a userId none of these paths
     * sets an image.
     */
    private fun bindAvatarView(
        view: AvatarView,
        url: String?,
        userId: Int?,
        username: String?,
        profileName: String?
    ) {
        // url?.isEmpty() != false is true for null and for empty: null gives null, which is not
        // false, and "" gives true.
        if (url?.isEmpty() != false) {
            // Clears any pending Glide load on the image view first, so a slow request from an
            // earlier binding cannot later overwrite the placeholder.
            glideRequest.clear(view.imageView)
            if (userId != null) {
                val context = b.root.context
                view.setImage(
                    context.getUserAvatar(userId,
                        username ?: profileName
                    )
                )
            }
            return
        }

        // Check if activity is destroyed before using Glide
        val context = itemView.context
        if (context is Activity && (context.isDestroyed || context.isFinishing)) {
            // Fallback to default avatar
            if (userId != null) {
                view.setImage(context.getUserAvatar(userId, username ?: profileName))
            }
            return
        }

        try {
            // Loads through Glide.with(context), not the injected glideRequest, which is used only
            // for clearing above. circleCrop and CENTER_INSIDE downsampling give the round avatar,
            // and dontAnimate drops the transition when rows are rebound.
            Glide.with(context)
                .load(url)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .circleCrop()
                .listener(object : RequestListener<Drawable> {
                    // Returning true marks the failure as handled, so Glide does not apply its own
                    // error drawable and the placeholder is set instead. This path passes
                    // profileName ahead of username, while the other fallbacks pass username
                    // first.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (userId != null) {
                            val ctx = itemView.context
                            view.setImage(ctx.getUserAvatar(userId, profileName ?: username))
                        }
                        return true
                    }

                    // Returning true tells Glide the resource is handled, so Glide does not set it
                    // on view.imageView itself; view.setImage places it.
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        view.setImage(resource)
                        return true
                    }
                })
                .into(view.imageView)
        } catch (e: IllegalArgumentException) {
            // Handle case when activity is destroyed during Glide call
            Log.w("CommentItemVh", "Failed to load avatar with Glide, activity may be destroyed", e)
            if (userId != null) {
                view.setImage(context.getUserAvatar(userId, username ?: profileName))
            }
        }
    }

    /**
     * Adds items in this order: Reply for others' comments, Copy, Delete when canDeleteComment
     * allows it, and Complaint only when the comment is not the user's own and the user is not the
     * post author. For example, a post author long-pressing someone else's comment gets Reply,
     * Copy and whatever canDeleteComment decides, but never Complaint. Each action reads
     * commentModel when it is tapped, not when the menu opens.
     */
    private fun showMenu(anchorView: View, isMyComment: Boolean) {
        val context = b.root.context
        val items = mutableListOf<ActionItem>()
        with(items) {
            if (!isMyComment) {
                add(ActionItem(R.drawable.ic_fluent_arrow_reply_24_regular,
                    context.getString(R.string.reply),
                    action = {
                        commentModel?.comment?.let { comment ->
                            callback.onReplySelected(comment.user, comment.id)
                        }
                    }))
            }
            add(ActionItem(R.drawable.ic_fluent_copy_24_regular,
                context.getString(R.string.PaymentsAddMoneyFragment__copy),
                action = {
                    commentModel?.comment?.content?.let { text ->
                        context.copyToClipboard(
                            text,
                        )
                    }
                }))
            canDeleteComment(isMyComment, callback.isPostAuthor).let { canDelete ->
                if (canDelete) {
                    add(ActionItem(R.drawable.ic_fluent_delete_24_regular,
                        context.getString(R.string.delete),
                        action = {
                            commentModel?.comment?.let { comment ->
                                callback.onDeleteComment(comment.id)
                            }
                        }))
                }
            }
            if (!isMyComment && !callback.isPostAuthor) {
                add(ActionItem(R.drawable.ic_fluent_warning_24_regular,
                    context.getString(R.string.complaint),
                    R.color.signal_colorError,
                    action = {
                        commentModel?.comment?.let { comment ->
                            callback.onComplaintSelected(comment.id)
                        }
                    }))
            }
        }
        // The anchor is selected and disabled while the menu is open; onDismiss restores both and
        // the row's selection.
        anchorView.isSelected = true
        anchorView.isEnabled = false
        b.root.isSelected = true
        // Prefers the enclosing RecyclerView as the menu's container, then the row's direct
        // parent; with neither, the menu is not shown.
        val root = parentRecyclerView
            ?: b.root.parent as? ViewGroup ?: return
        SignalContextMenu.Builder(anchorView, root)
            .offsetX(ViewUtil.dpToPx(12))
            .offsetY(ViewUtil.dpToPx(12))
            .preferredVerticalPosition(SignalContextMenu.VerticalPosition.BELOW)
            .disableItemsReverseWhenShowingAbove()
            .onDismiss {
                anchorView.isSelected = false
                anchorView.isEnabled = true
                b.root.isSelected = false
                // clearSelect keeps the row highlighted if it is still the reply target instead of
                // always clearing it.
                commentModel?.let { clearSelect(it) }
                parentRecyclerView?.suppressLayout(false)
            }
            .show(items)
        // Layout of the parent list is suppressed after the menu is shown and resumed in
        // onDismiss, so the list does not lay out again beneath the open menu.
        parentRecyclerView?.suppressLayout(true)
    }

    /**
     * Only the sticker view is released here, and only if stickerStub reports it resolved.
     */
    override fun onViewRecycled() {
        if (stickerStub.resolved()) {
            stickerStub.get().clearAnimatedDrawable()
        }
    }

    /**
     * Items of any other type leave the selection unchanged.
     */
    override fun clearSelect(item: BaseCommentViewItem) {
        if (item is CommentItemModel) {
            b.root.isSelected =
                item.comment?.id == callback.selectedCommentIdForReply
        }
    }

    override fun blink() {
        animateBackground(b.root)
    }

    private fun animateBackground(
        view: View
    ) {
        // Starts from the current background colour when it is a plain ColorDrawable, otherwise
        // from the secondary link colour.
        val originalBackgroundColor = (view.background as? ColorDrawable)?.color
            ?: ContextCompat.getColor(
                view.context, R.color.link_color_background_secondary
            )

        // Alpha runs 1 to 0.5 and back to 1 in 500 ms, and repeatCount 2 gives three runs, about
        // 1.5 s in all. For example, at 0.5 the alpha byte is (0.5 * 255).toInt() = 127.
        ValueAnimator.ofFloat(1f, 0.5f, 1f).apply {
            duration = 500
            repeatCount = 2
            addUpdateListener { animation ->
                val alpha = animation.animatedValue as Float
                view.setBackgroundColor(
                    ColorUtils.setAlphaComponent(originalBackgroundColor, (alpha * 255).toInt())
                )
            }
            addListener(object : AnimatorListenerAdapter() {
                // After the blink the background is set to item_selector, whatever drawable the
                // view had before.
                override fun onAnimationEnd(animation: Animator) {
                    view.setBackgroundResource(R.drawable.item_selector)
                }
            })
            start()
        }
    }

    /**
     * Keeps the indicator once it is found; while the lookup yields null it is tried again on each
     * call.
     */
    private fun loadingStubHelper(): CircularProgressIndicator? {
        if (loadingView == null) {
            loadingView = loadingStub.get()?.findViewById(R.id.comment_reply_loading)
        }
        return loadingView
    }

    /**
     * Same caching as loadingStubHelper, for the replies RecyclerView; init also calls it to
     * attach the adapter.
     */
    private fun recyclerStubHelper(): RecyclerView? {
        if (repliesRecycler == null) {
            repliesRecycler = recyclerStub.get()?.findViewById(R.id.comment_recycler)
        }
        return repliesRecycler
    }

    override fun viewType(): Int {
        return 1
    }

    /**
     * Dispatches on view id, comparing against this row's own binding views.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            b.avatar.id, b.usernameView.id -> {
                commentModel?.comment?.user?.let {
                    callback.openProfile(it.id, it.isSelf)
                }
            }

            // The row is highlighted at once; the callback's selectedCommentIdForReply is what
            // bind and clearSelect later compare against.
            b.replyButton.id -> {
                commentModel?.let {
                    it.comment?.let { comment ->
                        b.root.isSelected = true
                        callback.onReplySelected(comment.user, comment.id)
                    }
                }
            }

            // Shows the loading indicator and hides the button and divider before asking the
            // callback for replies; setReplyData hides the indicator again when it is called.
            b.replies.id -> {
                loadingStubHelper()?.visibility = View.VISIBLE
                b.replies.visibility = View.GONE
                b.divider.visibility = View.GONE
                commentModel?.comment?.id?.let {
                    callback.onSeeRepliesBtnPressed(it)
                }
            }

            // Collapses replies on this row: drops the model's reply list, so a rebind shows none,
            // and resets otherRepliesCount to allRepliesCount, so the button offers every reply
            // again. For example, if allRepliesCount is 5, the button then shows the 5 form of
            // see_replies_count.
            b.hide.id -> {
                recyclerStubHelper()?.visibility = View.GONE
                b.hide.visibility = View.GONE
                commentModel?.let {
                    it.replies = null
                    repliesAdapter.clearData()
                    it.comment?.otherRepliesCount = it.allRepliesCount
                    it.comment?.let { comment ->
                        callback.onHideRepliesBtnPressed(comment.id)
                        b.replies.text =
                            b.root.context.resources.getQuantityString(
                                R.plurals.see_replies_count,
                                comment.otherRepliesCount ?: 0,
                                comment.otherRepliesCount ?: 0
                            )
                        b.replies.visibility = View.VISIBLE
                        // A null count counts as 0 and hides the divider.
                        b.divider.isGone =
                            (comment.otherRepliesCount ?: 0) <= 0
                    }
                }
            }

            // Sticker taps land here and do nothing.
            stickerStub.get().id -> {

            }
        }
    }

    /**
     * A non-empty list shows the nested list and the hide button, with the see-replies button only
     * when otherRepliesCount is above 0. A null or empty list with a positive count shows only the
     * see-replies button, and anything else hides all reply controls. For example, (two replies,
     * 4) shows both replies and "see 4", while (null, 0) hides everything. The loading indicator
     * is hidden first in every case.
     */
    override fun setReplyData(repliesList: List<BaseCommentViewItem>?, otherRepliesCount: Int?) {
        loadingStubHelper()?.visibility = View.GONE
        if (!repliesList.isNullOrEmpty()) {
            // The list is stored in the model so that bind can restore it after the row is
            // recycled.
            commentModel?.replies = repliesList
            repliesAdapter.replaceData(repliesList)
            recyclerStubHelper()?.visibility = View.VISIBLE
            b.hide.visibility = View.VISIBLE
            commentModel?.comment?.otherRepliesCount = otherRepliesCount
            // A null or zero count hides the "see replies" button and divider.
            if (otherRepliesCount != null && otherRepliesCount > 0) {
                b.replies.text =
                    b.replies.context.resources.getQuantityString(
                        R.plurals.see_replies_count,
                        otherRepliesCount,
                        otherRepliesCount
                    )
                b.replies.visibility = View.VISIBLE
                b.divider.visibility = View.VISIBLE
            } else {
                b.replies.visibility = View.GONE
                b.divider.visibility = View.GONE
            }
        } else if (otherRepliesCount != null && otherRepliesCount > 0) {
            // A null or empty list leaves commentModel.replies as it was; only the count is
            // updated.
            commentModel?.comment?.otherRepliesCount = otherRepliesCount
            b.replies.text =
                b.replies.context.resources.getQuantityString(
                    R.plurals.see_replies_count,
                    otherRepliesCount,
                    otherRepliesCount
                )
            b.replies.visibility = View.VISIBLE
            b.divider.visibility = View.VISIBLE
            recyclerStubHelper()?.visibility = View.GONE
            b.hide.visibility = View.GONE
        } else {
            b.replies.visibility = View.GONE
            b.divider.visibility = View.GONE
            recyclerStubHelper()?.visibility = View.GONE
            b.hide.visibility = View.GONE
        }
    }

    /**
     * Always consumes the long click. The menu is anchored to the whole row, and the comment
     * counts as the user's own only when isSelf is exactly true.
     */
    override fun onLongClick(view: View?): Boolean {
        showMenu(itemView, commentModel?.comment?.user?.isSelf == true)
        return true
    }
}
