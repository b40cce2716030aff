/*
 * Binds notification history entries into RecyclerView rows, using one inflated layout for two row
 * kinds: user-activity rows, and system rows, which are entries that carry notificationText.
 * onBindViewHolder sends each position to populateItemRows or populateSystemRows. Each of these
 * first resets the parts of the recycled holder it relies on, then builds a SpannableStringBuilder
 * from a name, type-specific text and a relative time, and loads images with Glide. Click handlers
 * look up the entry by adapter position at tap time, then open profiles, posts, stories or the
 * guests screen through context extensions or the callback. Activity rows with no known title
 * collapse to zero height.
 */
package org.elvefen.notifications.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.button.MaterialButton

import java.util.Locale

import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.domain.model.ContentSource
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.notifications.NotificationUtil
import org.elvefen.openBuyBusiness
import org.elvefen.openPostActivity
import org.elvefen.openProfile
import org.elvefen.request.models.NotificationsHistoryData
import org.elvefen.stories_v2.notifications.StoryNotification
import org.elvefen.stories_v2.notifications.StorySubtype
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.contacts.avatars.GeneratedContactPhoto
import org.thoughtcrime.securesms.contacts.avatars.ResourceContactPhoto
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.util.BlurTransformation
import org.thoughtcrime.securesms.util.DateUtils

/**
 * Adapter over the public items list. callback receives openGuests calls from profile-visit and
 * activity rows, with an activity type for activity rows and without one for visit rows.
 */
class NotificationsAdapter(
    private val callback: NotificationsCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by position for view type, binding, item count and click handlers. The shown adapter
     * never writes to it, so whoever changes it must also notify the adapter.
     */
    val items = ArrayList<NotificationsHistoryData>()

    /**
     * TYPE_SYSTEM or TYPE_NOTIFICATION, chosen by isSystemNotification. Both types inflate the
     * same layout, so the type only selects which populate method runs.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isSystemNotification(items[position])) TYPE_SYSTEM else TYPE_NOTIFICATION
    }

    /**
     * An entry counts as a system notification exactly when notificationText is non-null. An empty
     * string still makes it a system row.
     */
    private fun isSystemNotification(item: NotificationsHistoryData): Boolean {
        return item.notificationText != null
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Both view types use notification_new_follower_item with a single ItemViewHolder. A
        // recycled view may come from either row kind, which is why both populate methods start by
        // resetting visibility, listeners and Glide requests.
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.notification_new_follower_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Every holder created here is an ItemViewHolder, so this check only guards against
        // foreign holders.
        if (holder !is ItemViewHolder) return
        if (getItemViewType(position) == TYPE_SYSTEM) {
            populateSystemRows(holder, position)
        } else {
            populateItemRows(holder, position)
        }
    }

    /**
     * Builds an activity row in three stages: the clickable user name, the text chosen by
     * data.type, then the relative time. After that it picks and loads the avatar and attaches the
     * avatar click. For ACTIVITIES entries with no known title, the row is hidden and the method
     * returns before the time and avatar are set.
     */
    private fun populateItemRows(
        viewHolder: ItemViewHolder,
        position: Int
    ) {
        val context = viewHolder.itemView.context
        val data = items[position]

        val content = SpannableStringBuilder()

        // Undoes a zero height left by an earlier hidden ACTIVITIES binding of this recycled view.
        setRowVisible(viewHolder, true)
        viewHolder.icLock.visibility = View.GONE
        viewHolder.content.setOnClickListener(null)

        viewHolder.avatar.visibility = View.VISIBLE
        viewHolder.postImg.visibility = View.GONE
        // Cancels any in-flight thumbnail load for the previous entry so it cannot land in this
        // row's postImg.
        Glide.with(context).clear(viewHolder.postImg)

        // Gives an empty string when createdAt is null or empty, and null when parsing yields no
        // time. Otherwise it gives a brief relative span for the current locale. Both "" and null
        // end up as an empty time text further down.
        val createdAt: String? = if (!data.createdAt.isNullOrEmpty()) {
            DateParser().getDateTimeInMilliseconds(data.createdAt)?.toLong()
                ?.let { DateUtils.getBriefRelativeTimeSpanString(context, Locale.getDefault(), it) }
        } else {
            ""
        }

        // Prefers "@" plus username when the username is non-empty, otherwise the raw profileName.
        // The result is null when there is no user or neither field is set.
        val username: String? = if (!data.user?.username.isNullOrEmpty()) {
            "@" + data.user?.username
        } else {
            data.user?.profileName
        }

        // With no name, the row text starts directly with the type-specific text and has no
        // clickable prefix.
        if (username != null) {
            val spannableString = SpannableString(username)
            // Tapping the name opens the own profile when the entry marks the user as current,
            // otherwise the profile by user ID.
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (data.user?.isCurrentUser == true) {
                        context.openProfile(isSelf = true)
                    } else {
                        context.openProfile(data.user?.ID)
                    }
                }

                // Draws the name in the primary text color, in bold and without the default link
                // underline, so it reads as a bold name rather than a link.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = context.resources.getColor(R.color.signal_text_primary)
                    ds.isFakeBoldText = true
                }
            }
            // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
            viewHolder.content.movementMethod = LinkMovementMethod.getInstance()
            viewHolder.content.text = spannableString
            spannableString.setSpan(
                clickableSpan,
                0,
                spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Space-prefixed copy of the name, used only by the blurred branch below.
            val s = SpannableString(" $spannableString")

            // "Shadowed" means VISIT_PROFILE_SHADOWED, or ACTIVITIES with isShadow true. The same
            // test also chooses the avatar placeholder name, the blurred avatar load and the
            // disabled avatar click, so all four places must stay in step.
            if (data.type == "VISIT_PROFILE_SHADOWED" || (data.type == "ACTIVITIES" && data.isShadow == true)) {
                content.append(applyBlurEffectToSpannable(s))
            } else if (data.type == "VISIT_PROFILE") {
                // content is still empty at this point. For VISIT_PROFILE it stays empty, and the
                // name appears only as the plain format argument of R.string.viewed_profile.
                content.clear()
            } else {
                content.append(spannableString)
            }
        }

        // Each branch appends its text and sets action, badge and listeners. A type with no branch
        // appends nothing, so the row shows only the name and the time.
        when (data.type) {
            "FOLLOW" -> {
                content.append(context.getString(R.string.started_following))
                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
            }

            "VISIT_PROFILE" -> {
                // username goes in as a plain format argument, so this text carries no clickable
                // span and may contain the string "null" when there is no name.
                content.append(context.getString(R.string.viewed_profile, username))
                viewHolder.content.setOnClickListener { callback.openGuests() }
                viewHolder.action.visibility = View.GONE
            }

            "VISIT_PROFILE_SHADOWED" -> {
                // Puts the shadowed-visit text on a new line under the blurred name. A "check"
                // action, the badge and the lock icon are shown, and both the row and the button
                // open the guests screen.
                content.append(
                    "\n",
                    context.getString(R.string.visit_profile_shadowed)
                )
                viewHolder.content.setOnClickListener { callback.openGuests() }
                viewHolder.action.visibility = View.VISIBLE
                viewHolder.action.text = context.getString(R.string.check)
                viewHolder.action.setOnClickListener { callback.openGuests() }
                viewHolder.badge.visibility = View.VISIBLE
                viewHolder.icLock.visibility = View.VISIBLE
            }

            "ACTIVITIES" -> {
                // Appends the title for the activity type. For example, isShadow true,
                // activityType "shares" and targetType "post" append a newline plus
                // R.string.someone_shared_content.
                val canSet = setActivityTitle(
                    context = context,
                    activityType = data.activityType,
                    isShadow = data.isShadow,
                    targetType = data.targetType,
                    content = content
                )

                // An activity type with no title collapses the row. The return skips the time,
                // avatar and avatar click, which keep whatever a previous binding left.
                if (!canSet) {
                    setRowVisible(viewHolder, false)
                    return
                }

                viewHolder.content.setOnClickListener { callback.openGuests(data.activityType) }

                // Anonymous activities get the lock and a "check" button that opens the guests
                // screen filtered by this activity type.
                if (data.isShadow == true) {
                    viewHolder.action.visibility = View.VISIBLE
                    viewHolder.icLock.visibility = View.VISIBLE
                    viewHolder.action.text = context.getString(R.string.check)
                    viewHolder.action.setOnClickListener {
                        callback.openGuests(data.activityType)
                    }
                } else {
                    viewHolder.action.visibility = View.GONE
                    viewHolder.icLock.visibility = View.GONE
                }

                if (data.activityType == "guest") {
                    viewHolder.badge.visibility = View.VISIBLE
                } else {
                    viewHolder.badge.visibility = View.GONE
                }

                // Post thumbnail: CenterCrop, then RoundedCorners with a 16 px radius. The
                // fallback drawable covers a null model and the error drawable covers a failed
                // load.
                if (data.postImage.isNullOrEmpty()) {
                    viewHolder.postImg.visibility = View.GONE
                } else {
                    viewHolder.postImg.visibility = View.VISIBLE
                    Glide.with(context)
                        .load(data.postImage)
                        .transform(
                            CenterCrop(), RoundedCorners(16)
                        )
                        .dontAnimate()
                        .fallback(R.drawable.ic_fluent_image_48_regular_1)
                        .error(R.drawable.ic_fluent_image_48_regular_1)
                        .into(viewHolder.postImg)
                }
            }

            "SUBSCRIPTION_PREMIUM" -> {
                // Premium subscription rows show only the name, a space and the time.
                content.append(" ")

                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
            }

            "SUBSCRIPTION_BUSINESS" -> {
                // Business subscription rows show only the name, a space and the time.
                content.append(" ")

                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
            }

            "REACTION" -> {
                // The post to open is read at tap time, not captured at bind time, so the row
                // still opens the right post after list changes that keep the holder.
                content.append(context.getString(R.string.liked_post))
                viewHolder.content.setOnClickListener {
                    val pos = viewHolder.adapterPosition
                    // Skips taps while the holder is detached or its position is outside the
                    // current list.
                    if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                        val item = items[pos]
                        // A missing reaction or postId opens post ID 0.
                        context.openPostActivity(
                            ContentSource.Single(
                                postId = item.reaction?.postId?.toLong() ?: 0L
                            ),
                            ContentOrigin.NOTIFICATIONS
                        )
                    }
                }
                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
                if (data.postImage.isNullOrEmpty()) {
                    viewHolder.postImg.visibility = View.GONE
                } else {
                    viewHolder.postImg.visibility = View.VISIBLE
                    Glide.with(context)
                        .load(data.postImage)
                        .transform(
                            CenterCrop(), RoundedCorners(16)
                        )
                        .dontAnimate()
                        .fallback(R.drawable.ic_fluent_image_48_regular_1)
                        .error(R.drawable.ic_fluent_image_48_regular_1)
                        .into(viewHolder.postImg)
                }
            }

            "COMMENT" -> {
                // The comment text is added only when data.comment is non-null. The click listener
                // is set either way.
                data.comment?.let { comment ->
                    content.append(" ")
                    content.append(context.getString(R.string.commented_to_post))
                    content.append(" ")
                    content.append(comment.comment)
                }
                // Opens the post from the entry's comment, or post ID 0 when the comment or its
                // postId is missing.
                viewHolder.content.setOnClickListener {
                    val pos = viewHolder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                        val item = items[pos]
                        context.openPostActivity(
                            ContentSource.Single(
                                postId = item.comment?.postId?.toLong() ?: 0L
                            ),
                            ContentOrigin.NOTIFICATIONS
                        )
                    }
                }
                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
                if (data.postImage.isNullOrEmpty()) {
                    viewHolder.postImg.visibility = View.GONE
                } else {
                    viewHolder.postImg.visibility = View.VISIBLE
                    Glide.with(context)
                        .load(data.postImage)
                        .transform(
                            CenterCrop(), RoundedCorners(16)
                        )
                        .dontAnimate()
                        .fallback(R.drawable.ic_fluent_image_48_regular_1)
                        .error(R.drawable.ic_fluent_image_48_regular_1)
                        .into(viewHolder.postImg)
                }
            }

            "COMMENT_REPLY" -> {
                // Same layout as COMMENT, but with the reply wording.
                data.comment?.let { comment ->
                    content.append(" ")
                    content.append(context.getString(R.string.replayed_comment))
                    content.append(" ")
                    content.append(comment.comment)
                }
                viewHolder.content.setOnClickListener {
                    val pos = viewHolder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                        val item = items[pos]
                        context.openPostActivity(
                            ContentSource.Single(
                                postId = item.comment?.postId?.toLong() ?: 0L
                            ),
                            ContentOrigin.NOTIFICATIONS
                        )
                    }
                }
                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
                if (data.postImage.isNullOrEmpty()) {
                    viewHolder.postImg.visibility = View.GONE
                } else {
                    viewHolder.postImg.visibility = View.VISIBLE
                    Glide.with(context)
                        .load(data.postImage)
                        .transform(
                            CenterCrop(), RoundedCorners(16)
                        )
                        .dontAnimate()
                        .fallback(R.drawable.ic_fluent_image_48_regular_1)
                        .error(R.drawable.ic_fluent_image_48_regular_1)
                        .into(viewHolder.postImg)
                }
            }

            "SUPER_LIKE" -> {
                content.append(" ")
                // A missing super-like or amount counts as 1 in the plural text.
                val likeAmount = data.superLike?.amount ?: 1
                content.append(context.getString(R.string.SuperLike_notification_super_liked_post, likeAmount))
                // Adds the comment only when it is not blank. For a comment "nice" the row reads
                // the super-liked text followed by ": "nice"".
                data.superLike?.comment
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        content.append(": ")
                        content.append("\"")
                        content.append(it)
                        content.append("\"")
                    }
                viewHolder.content.setOnClickListener {
                    val pos = viewHolder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                        val item = items[pos]
                        // superLike.postId is used as a Long directly, and falls back to 0 when
                        // missing.
                        context.openPostActivity(
                            ContentSource.Single(postId = item.superLike?.postId ?: 0L),
                            ContentOrigin.NOTIFICATIONS
                        )
                    }
                }
                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
                if (data.postImage.isNullOrEmpty()) {
                    viewHolder.postImg.visibility = View.GONE
                } else {
                    viewHolder.postImg.visibility = View.VISIBLE
                    Glide.with(context)
                        .load(data.postImage)
                        .transform(
                            CenterCrop(), RoundedCorners(16)
                        )
                        .dontAnimate()
                        .fallback(R.drawable.ic_fluent_image_48_regular_1)
                        .error(R.drawable.ic_fluent_image_48_regular_1)
                        .into(viewHolder.postImg)
                }
            }

            "SEND_GIFT_SUBSCRIPTION_PREMIUM" -> {
                // Gift text in the dark-theme form with a null tag. In this path the name is
                // already at the start of content, while the system-row path passes the name as
                // the tag.
                content.append(" ")
                content.append(
                    NotificationUtil.formatSenderGiftMessage(
                        context = context,
                        tag = null,
                        period = data.period,
                        isDarkTheme = true
                    )
                )

                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
            }

            "RECEIVER_GIFT_SUBSCRIPTION_PREMIUM" -> {
                content.append(" ")
                content.append(
                    NotificationUtil.formatGiftMessage(
                        context = context,
                        tag = null,
                        period = data.period,
                        congratulationMessage = data.congratulationMessage ?: "",
                        isDarkTheme = true
                    )
                )

                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
            }

            "STORIES" -> {
                // LIKED and POSTED keep the name and append their text. LIVE, REJECTED, FAILED and
                // the null case clear the name and show only their own text.
                when (StorySubtype.from(data.subtype)) {
                    StorySubtype.LIKED ->
                        content
                            .append(" ")
                            .append(context.getString(R.string.notification_story_history_liked))

                    StorySubtype.POSTED ->
                        content
                            .append(" ")
                            .append(context.getString(R.string.notification_story_history_posted))

                    StorySubtype.LIVE -> {
                        content.clear()
                        content.append(context.getString(R.string.notification_story_history_live))
                    }

                    StorySubtype.REJECTED -> {
                        content.clear()
                        content.append(context.getString(R.string.notification_story_history_rejected))
                    }

                    StorySubtype.FAILED -> {
                        content.clear()
                        content.append(context.getString(R.string.notification_story_history_failed))
                    }

                    null -> {
                        content.clear()
                        content.append(context.getString(R.string.notification_story_history_default))
                    }
                }

                // Reads subtype and storyId from the entry at the current position when tapped.
                viewHolder.content.setOnClickListener {
                    val pos = viewHolder.adapterPosition
                    if (pos == RecyclerView.NO_POSITION || pos >= items.size) return@setOnClickListener
                    val item = items[pos]
                    StoryNotification.openStory(
                        context = context,
                        subtype = item.subtype,
                        storyId = item.storyId,
                    )
                }

                viewHolder.action.visibility = View.GONE
                viewHolder.badge.visibility = View.GONE
                // Story rows never show a post thumbnail.
                viewHolder.postImg.visibility = View.GONE
            }
        }

        // createdAt is "" or a relative time string here, or null when parsing gave no time.
        val createdAtText: SpannableString = if (createdAt != null) {
            val postDate = createdAt.toString()
            SpannableString(postDate)
        } else {
            SpannableString("")
        }

        // On an empty string this span covers the range 0..0 and has no visible effect.
        createdAtText.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.signal_text_secondary)),
            0,
            createdAtText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Sets the time to 12 dip, the true argument meaning the size is in dip units. It is
        // applied only when createdAt is non-null.
        createdAt?.let {
            createdAtText.setSpan(
                AbsoluteSizeSpan(12, true),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        // The time always follows a single space, even when it is empty. For example, a FOLLOW row
        // reads the name, the started_following text, a space and the time.
        content.append(" ").append(createdAtText)

        // The full builder replaces the name-only text set earlier.
        viewHolder.content.text = content

        // With neither a username nor a profileName, a generic outline icon is the placeholder.
        // Otherwise a generated photo is built from the name.
        val drawable: Drawable = if (data.user?.username == null && data.user?.profileName == null) {
            ResourceContactPhoto(R.drawable.ic_profile_outline_40, R.drawable.ic_profile_outline_20).asDrawable(
                context,
                AvatarColor.UNKNOWN,
                false
            )
        } else {
            // user!! holds because this branch is reached only when username or profileName is
            // non-null, which needs a non-null user.
            val profileAvatar = SignalStore.settings().getUserAvatarIfExist(data.user!!.ID.toString())
            // Looks up the stored avatar setting for this user ID and converts it to an
            // AvatarColor enum constant by name.
            val avatarColor = AvatarColor.valueOf(profileAvatar)
            val profileName = username.toString()
            // Shadowed rows build the placeholder from the fixed name "o", so it is not derived
            // from the user's name.
            GeneratedContactPhoto(
                if (data.type == "VISIT_PROFILE_SHADOWED" || (data.type == "ACTIVITIES" && data.isShadow == true)) "o" else profileName,
                R.drawable.ic_profile_outline_40,
                AndroidUtilities.dp(30F)
            ).asSmallDrawable(context, avatarColor, false)
        }

        // Prefers the small avatar URL when it is non-empty, otherwise the plain avatar field.
        val url = if (!data.user?.avatars?.small?.url.isNullOrEmpty()) {
            data.user?.avatars?.small?.url
        } else {
            data.user?.avatar
        }
        // Gift rows show the gift icon in the avatar slot, not circle-cropped, with the generated
        // placeholder as fallback.
        if (data.type == "RECEIVER_GIFT_SUBSCRIPTION_PREMIUM" || data.type == "SEND_GIFT_SUBSCRIPTION_PREMIUM") {
            Glide.with(context)
                .load(data.icon)
                .dontAnimate()
                .fallback(drawable)
                .error(drawable)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .into(viewHolder.avatar)
        } else if (data.type == "VISIT_PROFILE_SHADOWED" || (data.type == "ACTIVITIES" && data.isShadow == true)) {
            // Shadowed rows blur the real avatar before circle-cropping, and use the same blur for
            // the fallback. This load does not call dontAnimate.
            Glide.with(context)
                .load(url)
                .fallback(drawable)
                .error(drawable)
                .transform(BlurTransformation(context, 0.05f, 0.8f, true), CircleCrop())
                .into(viewHolder.avatar)
        } else if (url.isNullOrEmpty()) {
            // With no URL, the placeholder drawable itself is loaded through Glide so it gets the
            // same circle crop as remote avatars.
            Glide.with(context).load(drawable)
                .transform(CircleCrop())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .into(viewHolder.avatar)
        } else {
            Glide.with(context)
                .load(url)
                .transform(CircleCrop())
                .dontAnimate()
                .fallback(drawable)
                .error(drawable)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .into(viewHolder.avatar)
        }

        // Avatar taps do nothing on shadowed rows. On other rows they open the profile of the
        // entry at the current position.
        viewHolder.avatar.setOnClickListener {
            if (!(data.type == "VISIT_PROFILE_SHADOWED" || (data.type == "ACTIVITIES" && data.isShadow == true))) {
                val pos = viewHolder.adapterPosition
                if (pos == RecyclerView.NO_POSITION || pos >= items.size) return@setOnClickListener
                val item = items[pos]
                context.openProfile(item.user?.ID)
            }
        }
    }

    /**
     * Hides a row by setting its height to 0 and its visibility to GONE. It shows a row by setting
     * WRAP_CONTENT and VISIBLE.
     */
    private fun setRowVisible(
        viewHolder: ItemViewHolder,
        visible: Boolean
    ) {
        // Before the view has layout params it returns without touching either height or
        // visibility.
        val params = viewHolder.itemView.layoutParams ?: return
        params.height = if (visible) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        viewHolder.itemView.layoutParams = params
        viewHolder.itemView.visibility = if (!visible) View.GONE else View.VISIBLE
    }

    /**
     * Returns false when the activity type has no title, so the caller can hide the row. Anonymous
     * titles are prefixed with a newline to sit under the blurred name. Named titles come back
     * from getNamedActivityTitle already prefixed with a space.
     */
    private fun setActivityTitle(
        context: android.content.Context,
        activityType: String?,
        isShadow: Boolean?,
        targetType: String?,
        content: SpannableStringBuilder
    ): Boolean {
        val isAnonymous = isShadow == true
        // Only a targetType of exactly "post" selects the post wording. Any other value, or null,
        // selects the profile wording.
        val hasPost = targetType == "post"

        return if (isAnonymous) {
            val text = getAnonymousActivityTitle(context, activityType, hasPost)
            if (text == null) return false
            content.append("\n", text)
            true
        } else {
            val text = getNamedActivityTitle(context, activityType, hasPost)
            if (text == null) return false
            content.append(text)
            true
        }
    }

    /**
     * Maps the activity type to "someone" wording. Unknown or null types return null.
     */
    private fun getAnonymousActivityTitle(
        context: android.content.Context,
        activityType: String?,
        hasPost: Boolean
    ): String? {
        // "guests" reuses the same text as VISIT_PROFILE_SHADOWED rows.
        return when (activityType) {
            "guests" -> context.getString(R.string.visit_profile_shadowed)
            "favorites" -> context.getString(R.string.someone_added_favorite)
            "shares" -> context.getString(
                if (hasPost) R.string.someone_shared_content
                else R.string.someone_shared_profile
            )
            "screenshots" -> context.getString(
                if (hasPost) R.string.someone_screenshot_content
                else R.string.someone_screenshot_profile
            )
            "unfollowers" -> context.getString(R.string.someone_unfollow)
            "downloads" -> context.getString(R.string.someone_download_content)
            else -> null
        }
    }

    /**
     * For example, "favorites" returns a space plus the added_to_favorites_1 text, so the row
     * reads the name followed by that text.
     */
    private fun getNamedActivityTitle(
        context: android.content.Context,
        activityType: String?,
        hasPost: Boolean
    ): String? {
        // "guests" returns early, so its text gets no leading space.
        if ("guests" == activityType) {
            return context.getString(R.string.viewed_profile_no_username)
        }

        val text = when (activityType) {
            "favorites" -> context.getString(R.string.added_to_favorites_1)
            "shares" -> context.getString(
                if (hasPost) R.string.shared_post
                else R.string.shared_profile
            )
            "screenshots" -> context.getString(
                if (hasPost) R.string.screenshot_post
                else R.string.screenshot_profile
            )
            "unfollowers" -> context.getString(R.string.unfollowed_you_1)
            "downloads" -> context.getString(R.string.downloaded_your_content_1)
            else -> return null
        }

        // Separates the title from the preceding user name
        return " $text"
    }

    /**
     * Builds a system row from notificationText and the time, then applies type-specific
     * overrides, the unread marker and an image. The avatar, badge and lock are always hidden
     * here.
     */
    private fun populateSystemRows(
        viewHolder: ItemViewHolder,
        position: Int
    ) {
        val context = viewHolder.itemView.context
        val data = items[position]

        val content = SpannableStringBuilder()

        setRowVisible(viewHolder, true)
        viewHolder.avatar.visibility = View.GONE
        viewHolder.badge.visibility = View.GONE
        viewHolder.icLock.visibility = View.GONE
        viewHolder.content.setOnClickListener(null)
        Glide.with(context).clear(viewHolder.postImg)

        // RecyclerView item layout params extend MarginLayoutParams, so this cast holds for
        // attached rows. Margins are set to 0 px.
        val layoutParams = viewHolder.itemView.layoutParams as MarginLayoutParams
        layoutParams.setMargins(
            0, 0, 0, 0
        )
        viewHolder.itemView.layoutParams = layoutParams

        // These margins are raw pixels: 16 horizontal and 8 vertical.
        val layoutParamsAction = viewHolder.action.layoutParams as MarginLayoutParams
        layoutParamsAction.setMargins(
            16, 8, 16, 8
        )
        viewHolder.action.layoutParams = layoutParamsAction

        // Padding is in pixels. The right padding drops to 0 when a post image sits beside the
        // text.
        if (data.postImage.isNullOrEmpty()) {
            viewHolder.content.setPadding(16, 12, 16, 12)
        } else {
            viewHolder.content.setPadding(16, 12, 0, 12)
        }

        // Only null gives "". An empty createdAt still goes to the parser, unlike in
        // populateItemRows.
        val createdAt: String? = if (data.createdAt != null) {
            DateParser().getDateTimeInMilliseconds(data.createdAt)?.toLong()
                ?.let { DateUtils.getBriefRelativeTimeSpanString(context, Locale.getDefault(), it) }
        } else {
            ""
        }

        val createdAtText: SpannableString

        // The elvis operator binds tighter than >, so null and "" both take the else branch. For
        // example, a four-character time string gives 4 > 0 and gets styled.
        if (createdAt?.length ?: 0 > 0) {
            val postDate = createdAt.toString()
            createdAtText = SpannableString(postDate)
            createdAtText.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.signal_text_secondary)),
                0,
                createdAtText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            createdAtText.setSpan(
                AbsoluteSizeSpan(12, true),
                0,
                createdAt?.length ?: 0,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        } else {
            createdAtText = SpannableString("")
        }

        // The notificationText is passed through createClickableHtml, followed by a space and the
        // styled time.
        content.append(createClickableHtml(context, data.notificationText.toString())).append(" ")
            .append(createdAtText)

        viewHolder.content.text = content
        // Lets any ClickableSpan in the converted text receive taps.
        viewHolder.content.movementMethod = LinkMovementMethod()

        // Several branches replace the whole content text, which removes the time and any
        // clickable spans built above.
        when (data.notificationType) {
            "REPORT_BUY_BUSINESS" -> {
                viewHolder.action.visibility = View.VISIBLE
                viewHolder.action.setOnClickListener { context.openBuyBusiness() }
            }

            "SUBSCRIPTION_PREMIUM", "SUBSCRIPTION_BUSINESS" -> {
                viewHolder.action.visibility = View.GONE

                // A missing period is passed as an empty string.
                viewHolder.content.text = NotificationUtil.getSubscriptionText(
                    context,
                    data.notificationType,
                    data.period ?: ""
                )
            }

            "CAMPAIGN_APPROVED" -> {
                // Any exception thrown while starting the advertisement settings screen is caught
                // and ignored, so the tap then does nothing.
                viewHolder.content.setOnClickListener {
                    try {
                        ContextCompat.startActivity(
                            context,
                            AppSettingsActivity.advertisement(context),
                            null
                        )
                    } catch (ignored: java.lang.Exception) {
                    }
                }
                viewHolder.action.visibility = View.GONE

                viewHolder.content.text = context.getString(R.string.campaign_approved_message)
            }

            "CAMPAIGN_ACTIVATED" -> {
                // Same tap target as CAMPAIGN_APPROVED, shown with the being-promoted message.
                viewHolder.content.setOnClickListener {
                    try {
                        ContextCompat.startActivity(
                            context,
                            AppSettingsActivity.advertisement(context),
                            null
                        )
                    } catch (ignored: java.lang.Exception) {
                    }
                }
                viewHolder.action.visibility = View.GONE

                viewHolder.content.text = context.getString(R.string.campaign_being_promoted_message)
            }

            "SEND_GIFT_SUBSCRIPTION_PREMIUM" -> {
                viewHolder.action.visibility = View.GONE

                // The tag is the raw username, without "@", or else the profileName. The
                // light-theme form is used here.
                viewHolder.content.text = NotificationUtil.formatSenderGiftMessage(
                    context = context,
                    tag = data.user?.username ?: data.user?.profileName,
                    period = data.period,
                    isDarkTheme = false
                )
            }

            "RECEIVER_GIFT_SUBSCRIPTION_PREMIUM" -> {
                viewHolder.action.visibility = View.GONE

                viewHolder.content.text = NotificationUtil.formatGiftMessage(
                    context = context,
                    tag = data.user?.username ?: data.user?.profileName,
                    period = data.period,
                    congratulationMessage = data.congratulationMessage ?: "",
                    isDarkTheme = false
                )
            }

            else -> viewHolder.action.visibility = View.GONE
        }

        // Clears the unread marker after a short delay
        val handler = Handler(Looper.getMainLooper())
        // Runs 2000 ms after binding, on the main thread, for read and unread entries alike. It
        // removes the left drawable and, on API 23+, sets the link_color_background tint.
        handler.postDelayed({
            val pos = viewHolder.adapterPosition
            // The reference check skips the reset when the holder has since been rebound to a
            // different entry object, or has left the list.
            if (pos == RecyclerView.NO_POSITION || pos >= items.size || items[pos] !== data) return@postDelayed
            viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            // backgroundTintList on a View is applied only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) viewHolder.itemView.backgroundTintList =
                ColorStateList.valueOf(context.getColor(R.color.link_color_background))
        }, 2000)

        // Only an explicit false counts as unread, so null is treated as read. The marker is set
        // right after posting the delayed reset and stays for about two seconds.
        if (data.isRead == false) {
            viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, R.drawable.rectangle_32),
                null,
                null,
                null
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) viewHolder.itemView.backgroundTintList =
                ColorStateList.valueOf(context.getColor(R.color.link_system_notification_unread_color))
        }

        // Gift notifications show the icon in postImg with no crop transform. Other types show the
        // post image only when its URL is non-empty.
        if (data.notificationType == "RECEIVER_GIFT_SUBSCRIPTION_PREMIUM" || data.notificationType == "SEND_GIFT_SUBSCRIPTION_PREMIUM") {
           viewHolder.postImg.visibility = View.VISIBLE
            Glide.with(context)
                .load(data.icon)
                .dontAnimate()
                .fallback(R.drawable.ic_fluent_image_48_regular_1)
                .error(R.drawable.ic_fluent_image_48_regular_1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(viewHolder.postImg)
        } else {
            if (data.postImage.isNullOrEmpty()) {
                viewHolder.postImg.visibility = View.GONE
            } else {
                viewHolder.postImg.visibility = View.VISIBLE
                Glide.with(context)
                    .load(data.postImage)
                    .transform(
                        CenterCrop(), RoundedCorners(16)
                    )
                    .dontAnimate()
                    .fallback(R.drawable.ic_fluent_image_48_regular_1)
                    .error(R.drawable.ic_fluent_image_48_regular_1)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.postImg)
            }
        }
    }

    /**
     * One row per entry, including ACTIVITIES entries that bind as zero-height rows.
     */
    override fun getItemCount(): Int = items.size

    /**
     * The ID is the position, so inserting or removing entries shifts the IDs of every later row.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * View type values returned by getItemViewType.
     */
    companion object {
        private const val TYPE_NOTIFICATION = 0
        private const val TYPE_SYSTEM       = 1
    }

    /**
     * Looks up the row's child views once per holder, and both populate methods reuse them on
     * every bind.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.container)
        val content: TextView = itemView.findViewById<TextView>(R.id.title)
        val action: MaterialButton = itemView.findViewById<MaterialButton>(R.id.action)
        val avatar: ImageView = itemView.findViewById<ImageView>(R.id.avatar)
        val postImg: ImageView = itemView.findViewById<ImageView>(R.id.post)
        val badge: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.badge)
        val icLock: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.lock)
    }
}
