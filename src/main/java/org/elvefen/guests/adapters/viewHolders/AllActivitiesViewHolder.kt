/*
 * Binds one row of the combined activity feed (guest visits, favorites, shares, screenshots,
 * unfollows and downloads) to the activities-with-post layout. bind reads the ActivitiesModel from
 * an AllActivitiesModel and picks a label list from the activity type. It then sets the type icon
 * or visit badge, a relation label, the preview image, the lock state and a styled title line. The
 * title, avatar and single-purchase button are blurred or shown depending on isUnlocked. The held
 * model is what onClick later uses to either open the profile or ask the callback to unlock the
 * entry.
 */
package org.elvefen.guests.adapters.viewHolders

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MaskFilterSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Locale

import org.elvefen.loadGuestAvatar
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.AllActivitiesModel
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.elvefen.utils.PostUtil
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutActivitiesWithPostItemBinding
import org.thoughtcrime.securesms.util.DateUtils

/**
 * singlePayment controls whether locked rows offer the per-guest purchase button. callback may be
 * null, in which case clicks do nothing.
 */
class AllActivitiesViewHolder(
    val binding: LayoutActivitiesWithPostItemBinding,
    val callback: GuestsCallback?,
    val singlePayment: Boolean
) :
    BaseGuestViewHolder(binding), View.OnClickListener {

    /**
     * Set on every bind from the item's inner model. onClick reads it, so it must match the row
     * currently shown.
     */
    var model: ActivitiesModel? = null
    /**
     * The type icons are loaded once per holder and reused for every row it binds.
     */
    private var downloadIcon: Drawable? =
        ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_arrow_download_12_regular)
    private var unfollowIcon: Drawable? = ContextCompat.getDrawable(binding.root.context, R.drawable.user_minus_alt_12)
    private var favoriteIcon: Drawable? = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_bookmark_12_regular)
    private var followIcon: Drawable? = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_user_plus_12_regular)
    private var screenShotIcon: Drawable? = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_camera_regular_12)
    private var shareIcon: Drawable? = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_send_12_regular)
    private var chatProfileIcon: Drawable? = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_chat_message_24)

    /**
     * Each list holds string resource ids, and one entry is picked at random per bind.
     * Single-entry lists therefore always yield the same text.
     */
    private var downloadStrings: List<Int> = listOf(
        R.string.downloaded_your_content_1,
    )

    private var favoriteStrings: List<Int> = listOf(
        R.string.added_to_favorites_1,
    )

    private var unfollowsStrings: List<Int> = listOf(
        R.string.unfollowed_you_1,
    )

    /**
     * Three guest variants, so a recycled or rebound guest row may change its wording between
     * binds.
     */
    private var guestsStrings: List<Int> = listOf(
        R.string.guest_label_1,
        R.string.guest_label_2,
        R.string.guest_label_3,
    )

    val context: Context = itemView.context

    init {
        // Only clicks on the root view are handled; onClick checks the id against binding.root.
        binding.root.setOnClickListener(this)
    }

    override fun isBought(item: BaseGuestViewItem, position: Int) {
        // Do nothing
    }

    override fun bind(item: BaseGuestViewItem, position: Int) {
        (item as? AllActivitiesModel)?.let { model ->
            this.model = model.item
            val types = model.item?.relationTypes ?: emptyList()
            // An empty result means the activity type is not recognized, and the whole row is
            // collapsed instead of drawn.
            val activityStrings = activityStrings(model.item)

            if (activityStrings.isEmpty()) {
                setRowVisible(false)
                return
            } else {
                setRowVisible(true)
                // Both indicators are reset first because holders are recycled, and each branch
                // below re-shows only what it needs.
                binding.visitCount.visibility = View.GONE
                binding.viewTypeImg.visibility = View.GONE
                when (this.model?.activityType) {
                    // The literal "chatProfileGuests" shares the guest branch. Inside it,
                    // chat-profile guests get an icon instead of a visit badge.
                    GUESTS, "chatProfileGuests" -> {
                        if (this.model?.isChatProfileGuest() == true) {
                            binding.viewTypeImg.setImageDrawable(chatProfileIcon)
                            binding.viewTypeImg.visibility = View.VISIBLE
                        } else if (this.model?.visitCount != null && this.model?.visitCount != 0) {
                            binding.visitCount.visibility = View.VISIBLE
                            // The count was already checked as non-null, so this return is not
                            // reached while the model is unchanged.
                            val visits = this.model?.visitCount ?: return
                            binding.visitCount.text = PostUtil.moreHundredCount(visits)
                            binding.visitCount.backgroundTintList =
                                AppCompatResources.getColorStateList(
                                    context,
                                    R.color.signal_colorPrimary
                                )
                        } else {
                            binding.visitCount.visibility = View.GONE
                        }
                    }

                    FAVORITES -> {
                        binding.viewTypeImg.setImageDrawable(favoriteIcon)
                        binding.viewTypeImg.visibility = View.VISIBLE
                    }

                    SHARES -> {
                        binding.viewTypeImg.setImageDrawable(shareIcon)
                        binding.viewTypeImg.visibility = View.VISIBLE
                    }

                    SCREENSHOT -> {
                        binding.viewTypeImg.setImageDrawable(screenShotIcon)
                        binding.viewTypeImg.visibility = View.VISIBLE
                    }

                    UNFOLLOWERS -> {
                        binding.viewTypeImg.setImageDrawable(unfollowIcon)
                        binding.viewTypeImg.visibility = View.VISIBLE
                    }

                    DOWNLOADS -> {
                        binding.viewTypeImg.setImageDrawable(downloadIcon)
                        binding.viewTypeImg.visibility = View.VISIBLE
                    }
                }
            }

            // With no relation types, the generic "interested in you" label is used.
            if (types.isEmpty()) {
                binding.labelType.text = context.getString(R.string.interested_in_you)
                setDrawable(
                    binding.labelType,
                    R.drawable.ic_fluent_person_question_12_filled
                )
            } else {
                // The checks run in a fixed priority: follower, following, friend-of-friend,
                // contacts, region. For example, types [FROM_CONTACTS, MY_FOLLOWING] show
                // "following you", because the earlier match wins.
                if (types.contains(GuestRelationType.MY_FOLLOWER)) {
                    binding.labelType.text = context.getString(R.string.follows_you)
                    setDrawable(binding.labelType, R.drawable.ic_fluent_person_checkmark_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.MY_FOLLOWING)) {
                    binding.labelType.text = context.getString(R.string.following_you)
                    setDrawable(binding.labelType, R.drawable.ic_fluent_person_available_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.FRIEND_FRIENDS)) {
                    binding.labelType.text = context.getString(R.string.mutual_friend)
                    setDrawable(binding.labelType, R.drawable.ic_fluent_people_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.FROM_CONTACTS)) {
                    binding.labelType.text = context.getString(R.string.from_your_contacts)
                    setDrawable(binding.labelType, R.drawable.ic_fluent_person_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.FROM_MY_REGION)) {
                    binding.labelType.text = context.getString(R.string.from_your_region)
                    setDrawable(binding.labelType, R.drawable.ic_fluent_location_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else {
                    binding.labelType.text = context.getString(R.string.interested_in_you)
                    setDrawable(
                        binding.labelType,
                        R.drawable.ic_fluent_person_question_12_filled
                    )
                }
            }

            // Loads or clears the post preview for this row.
            bindPostImage(this.model?.getPreviewImageUrl())
            if (this.model?.isUnlocked == false) {
                // INVISIBLE rather than GONE keeps the lock's space in the layout, so unlocked
                // rows line up with locked ones.
                binding.lock.visibility = View.VISIBLE
            } else {
                binding.lock.visibility = View.INVISIBLE
            }

            // Locked rows prefix two spaces to the name, and that prefix falls inside the bold and
            // blur spans below.
            val fakeName = if (this.model?.isUnlocked == false) {
                "  "
            } else {
                ""
            }

            // Name fallback order is contact name, then profile name, then username, then the
            // localized "unknown" string.
            val userName =
                this.model?.contactName ?: this.model?.user?.profileName ?: this.model?.user?.username ?: context.getString(
                    R.string.unknown
                )
            val userNameWithStatus = fakeName + "${userName} "
            // random() picks one resource id from the non-empty list chosen above.
            val activity = context.getString(activityStrings.random())
            val timestamp =
                DateParser().getDateTimeInMilliseconds(this.model?.createdAt)?.let {
                    DateUtils.getBriefRelativeTimeSpanString(
                        context, Locale.getDefault(), it.toLong()
                    )
                } ?: ""


            // The title is built as name plus trailing space, then activity text, then " • ", then
            // the relative time. Span offsets below depend on this order.
            val spannableStringBuilder = SpannableStringBuilder()
                .append(userNameWithStatus)
                .append(activity)
                .append(" \u2022 ")
                .append(timestamp)
            // Bold covers only the name segment, including its trailing space.
            spannableStringBuilder.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                userNameWithStatus.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            if (this.model?.isUnlocked == false) {
                // The blur hides the name of locked entries using the same range as the bold span.
                spannableStringBuilder.setSpan(
                    MaskFilterSpan(
                        BlurMaskFilter(
                            15f,
                            BlurMaskFilter.Blur.NORMAL
                        )
                    ),
                    0,
                    userNameWithStatus.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Example: locked name "Ann" gives "  Ann " (length 6); with an activity of length 10,
            // the gray small span runs from 16 to the end, covering " • " and the time.
            val timestampStart = userNameWithStatus.length + activity.length
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(Color.GRAY),
                timestampStart,
                spannableStringBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The second AbsoluteSizeSpan argument is true, so the 12 is read as dip rather than
            // pixels.
            val smallerTextSize = 12
            spannableStringBuilder.setSpan(
                AbsoluteSizeSpan(smallerTextSize, true),
                timestampStart,
                spannableStringBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Blur mask filters need software rendering
            if (this.model?.isUnlocked == false) {
                binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                // Restores hardware layering when a recycled holder moves from a locked row to an
                // unlocked one.
                binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
            }

            binding.title.text = spannableStringBuilder

            // If the inner model is null, the avatar and purchase button are left unchanged.
            val currentModel = this.model ?: return
            bindImage(currentModel, userNameWithStatus)
            // The purchase button shows only when the entry is locked and per-guest payment is
            // enabled. Its text is filled with the unlock price text.
            if (this.model?.isUnlocked == false && singlePayment) {
                binding.openSingle.visibility = View.VISIBLE
                binding.openSingle.text = context.getString(
                    R.string.open_single_guest,
                    this.model?.unlockPrice?.priceText
                )
            } else {
                binding.openSingle.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View?) {
        // Only the root view is registered as a click target.
        if (v?.id == binding.root.id) {
            model?.let {
                if (it.isUnlocked) {
                    // Unlocked entries open the profile directly.
                    callback?.openProfile(it)
                } else {
                    // Locked entries are passed to the callback. If it reports watched, the model
                    // is marked unlocked, which affects the next bind and the next click.
                    callback?.onItemClicked(it) { watched ->
                        if (watched) {
                            it.isUnlocked = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Places the icon at the start of the label at its intrinsic size and clears the other three
     * compound drawables.
     */
    private fun setDrawable(textView: AppCompatTextView, @DrawableRes drawable: Int) {
        val drawableStart = AppCompatResources.getDrawable(context, drawable)
        textView.setCompoundDrawablesWithIntrinsicBounds(
            drawableStart,
            null,
            null,
            null
        )
    }

    /**
     * Maps the activity type to candidate string ids. For shares and screenshots, targetType
     * "profile" selects profile wording, and any other value selects post wording. Unknown types
     * return an empty list, which makes bind hide the row.
     */
    private fun activityStrings(model: ActivitiesModel): List<Int> {
        return when (model.activityType) {
            GUESTS, "chatProfileGuests" -> {
                if (model.isChatProfileGuest()) {
                    listOf(
                        R.string.guest_label_from_chat,
                    )
                } else {
                    guestsStrings
                }
            }

            FAVORITES -> {
                favoriteStrings
            }

            SHARES -> {
                if (model.targetType == "profile") {
                    listOf(R.string.shared_profile)
                } else {
                    listOf(R.string.shared_post)
                }
            }

            SCREENSHOT -> {
                if (model.targetType == "profile") {
                    listOf(R.string.screenshot_profile)
                } else {
                    listOf(R.string.screenshot_post)
                }
            }

            UNFOLLOWERS -> {
                unfollowsStrings
            }

            DOWNLOADS -> {
                downloadStrings
            }

            else -> {
                emptyList()
            }
        }
    }

    /**
     * Collapsing the height to 0 as well as setting GONE keeps a hidden row from taking space in
     * the list. When layoutParams is null, the method returns without changing height or
     * visibility.
     */
    private fun setRowVisible(visible: Boolean) {
        val params = itemView.layoutParams ?: return
        params.height = if (visible) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            0
        }
        itemView.layoutParams = params
        itemView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The two trailing flags are both true for locked entries and false for unlocked ones. The
     * name passed in includes the padding prefix used for locked rows.
     */
    private fun bindImage(model: ActivitiesModel, userName: String) {
        binding.avatar.loadGuestAvatar(
            model,
            userName,
            context,
            !model.isUnlocked,
            !model.isUnlocked
        )
    }

    private fun bindPostImage(postImage: String?) {
        if (postImage.isNullOrEmpty()) {
            // Clearing cancels any pending load and removes the image left from a previous row, so
            // rows without a preview don't show stale content.
            Glide.with(context).clear(binding.contentImg)
            binding.contentImg.visibility = View.GONE
        } else {
            binding.contentImg.visibility = View.VISIBLE
            // DiskCacheStrategy.ALL caches both the original and the transformed image, so
            // scrolling back to a row reloads from disk.
            Glide.with(context).load(postImage).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(binding.contentImg)
        }
    }

    override fun viewType(): Int {
        return BaseGuestViewItem.ALL_ACTIVITIES_TYPE
    }

    /**
     * These values are compared against activityType in both bind and activityStrings, so both
     * must be updated together when types change.
     */
    companion object {
        const val GUESTS = "guests"
        const val SHARES = "shares"
        const val SCREENSHOT = "screenshots"
        const val FAVORITES = "favorites"
        const val DOWNLOADS = "downloads"
        const val UNFOLLOWERS = "unfollowers"
        const val ALL = "all"
    }
}
