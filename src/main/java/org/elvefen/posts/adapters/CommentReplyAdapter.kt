/*
 * Shows comment replies in a RecyclerView, one row per CommentReply in the public items list that
 * callers fill. Each bind runs populateItemRows, which builds the colored comment text, picks the
 * display name and badge, formats the relative time and loads a circular avatar through Glide. The
 * avatar falls back to a locally drawn photo when no remote avatar URL is set or the load fails.
 * Nothing here calls the notify methods, so whoever edits items must notify the adapter.
 */
package org.elvefen.posts.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy

import java.util.Locale

import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.me.R
import org.elvefen.request.models.CommentReply
import org.elvefen.isVerified
import org.elvefen.utils.ContextUtils.getUserBadge
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.contacts.avatars.GeneratedContactPhoto
import org.thoughtcrime.securesms.contacts.avatars.ResourceContactPhoto
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.util.DateUtils

class CommentReplyAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list read on every bind; callers change it directly and must then notify the
     * adapter.
     */
    val items = ArrayList<CommentReply>()

    override fun getItemViewType(position: Int): Int {
        // Returns the position itself as the view type, so each row reports its own type;
        // onCreateViewHolder ignores the type and always inflates the same layout.
        return if (items[position] == null) {
            -1
        } else position
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.comment_reply_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            populateItemRows(holder, position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }


    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        val commentText: TextView = itemView.findViewById(R.id.comment)
        val displayName: TextView = itemView.findViewById(R.id.display_name)
        val date: TextView = itemView.findViewById(R.id.time_ago)
        val avatarView: ImageView = itemView.findViewById(R.id.avatar)
        private val replyComment: TextView = itemView.findViewById(R.id.reply_comment_action)
    }

    private fun populateItemRows(
        viewHolder: ItemViewHolder,
        position: Int,
    ) {
        val context = viewHolder.itemView.context
        val objectToShow = items[position]
        objectToShow?.let {
            val colorTagsSpannableString = SpannableStringBuilder()
            // Splits on each single whitespace character, so two spaces in a row give an empty
            // word that comes out as an extra space; comment must be non-null or the !! throws.
            val words = objectToShow.comment!!.split("\\s".toRegex()).toTypedArray()
            // The reply's own username leads the text and is colored up to its length, leaving the
            // trailing space plain. For username "ann" and comment "hi @bob" the result is "ann hi
            // @bob " with "ann" and "@bob" colored.
            val spannableString = SpannableString(objectToShow.username + " ")
            spannableString.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.username_comment_color
                    )
                ),
                0,
                objectToShow.username.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            colorTagsSpannableString.append(spannableString)
            // Mentions starting with "@" are highlighted like the author name
            for (word in words) {
                if (word.startsWith("@")) {
                    val spannableTaughtString = SpannableString(word)
                    spannableTaughtString.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.username_comment_color)),
                        0,
                        word.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    colorTagsSpannableString.append(spannableTaughtString)
                    colorTagsSpannableString.append(" ")
                } else {
                    // Every word, colored or not, is followed by one space, so the built text
                    // always ends with a space.
                    colorTagsSpannableString.append(word).append(" ")
                }
            }
            viewHolder.commentText.text = colorTagsSpannableString
            val user = objectToShow.user
            // The shown name prefers the user's username, then the profile name, then the literal
            // "Unknown" when both are null or empty.
            val username = if (!user?.username.isNullOrEmpty()) {
                objectToShow.user?.username
            } else {
                if (objectToShow.user?.profileName.isNullOrEmpty()) "Unknown" else objectToShow.user?.profileName
            }
            // Verified users always get the badge for type 3 whatever their own types; others get
            // the badge for their membership types, which may be null.
            if (objectToShow.user?.membershipTypes.isVerified()) viewHolder.displayName.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                context.getUserBadge(3),
                null
            ) else viewHolder.displayName.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                context.getUserBadge(objectToShow.user?.membershipTypes),
                null
            )
            viewHolder.displayName.text = username
            // created_at is parsed to epoch milliseconds and shown as a brief relative time in the
            // default locale; an unparsable date shows nothing.
            viewHolder.date.text = DateParser().getDateTimeInMilliseconds(objectToShow.created_at)?.let {
                DateUtils.getBriefRelativeTimeSpanString(context, Locale.getDefault(), it)
            }
            // The outline placeholder is used only when both username and profileName are null; an
            // empty string still takes the generated-photo path.
            val photo: Drawable =
                if (objectToShow.user?.username == null && objectToShow.user?.profileName == null) {
                    ResourceContactPhoto(
                        R.drawable.ic_profile_outline_40,
                        R.drawable.ic_profile_outline_20
                    )
                        .asDrawable(context, AvatarColor.UNKNOWN, false)
                } else {
                    // The !! cannot fail here, because a non-null username or profileName means
                    // user is non-null. The stored color string must name an AvatarColor constant,
                    // since valueOf throws otherwise.
                    val signalString = SignalStore
                        .settings()
                        .getUserAvatarIfExist(
                            objectToShow.user!!.id.toString()
                        )
                    val signalAvatar = AvatarColor.valueOf(signalString)
                    // Built from the text already set on displayName, so the name must be assigned
                    // before this point.
                    GeneratedContactPhoto(
                        viewHolder.displayName.text.toString(),
                        R.drawable.ic_profile_outline_40,
                        AndroidUtilities.dp(30f)
                    ).asSmallDrawable(context, signalAvatar, false)
                }

            // A remote avatar URL is circle-cropped and cached on disk; the local photo covers
            // both a null model and a failed load.
            if (objectToShow.user?.avatar != null) {
                Glide.with(context)
                    .load(objectToShow.user.avatar)
                    .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .dontAnimate()
                    .fallback(photo)
                    .error(photo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .into(viewHolder.avatarView)
            } else {
                // Without a URL the local drawable itself is loaded, so both branches get the same
                // circle crop.
                Glide.with(context)
                    .load(photo)
                    .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .into(viewHolder.avatarView)
            }
        }
    }

    /**
     * Ids equal positions, so an item's id changes when rows are inserted or removed above it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
