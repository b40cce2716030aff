/*
 * Binds one screenshot activity entry into a list row: it picks a relation label and icon, loads
 * an optional post preview with Glide, shows the avatar, and builds a one-line title from the
 * guest's name, the screenshot kind and a relative time. Whether the entry is unlocked drives the
 * lock icon, the name blur and its software layer, the avatar arguments and the single-purchase
 * button. Row clicks go to the callback: unlocked entries open the profile, and locked ones ask
 * the callback to unlock, which then sets the model's flag. onClick reads the model that bind
 * stores, so clicks before the first bind do nothing.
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

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Locale

import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.ScreenShotModel
import org.elvefen.loadGuestAvatar
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutActivitiesWithPostItemBinding
import org.thoughtcrime.securesms.util.DateUtils

class ScreenShotViewHolder(
    val binding: LayoutActivitiesWithPostItemBinding,
    val callback: GuestsCallback?,
    val singlePayment: Boolean
) : BaseGuestViewHolder(binding), View.OnClickListener {

    init {
        // Registered once per holder; onClick compares the view id, so only clicks on the root
        // act.
        binding.root.setOnClickListener(this)
    }


    /**
     * Holds the most recently bound item and is replaced on each bind when the holder is recycled.
     */
    var model: ActivitiesModel? = null
    /**
     * Loaded once per holder and reused on every bind instead of being resolved again.
     */
    private var icon: Drawable? =
        ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_camera_regular_12)

    val context: Context = itemView.context

    override fun bind(item: BaseGuestViewItem, position: Int) {
        if (item is ScreenShotModel) {
            model = item.item

            // A null relation list is treated as empty, so it takes the first branch below.
            val relationTypes = model?.relationTypes ?: listOf()

            binding.viewTypeImg.setImageDrawable(icon)
            binding.viewTypeImg.isVisible = true
            binding.visitCount.isGone = true

            // Only the first matching branch runs, so the order sets priority: an entry that is
            // both a follower and from contacts shows the follower label.
            when {
                relationTypes.isEmpty() -> {
                    binding.labelType.text = context.getString(R.string.interested_in_you)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_question_12_filled)
                }

                relationTypes.contains(GuestRelationType.MY_FOLLOWER) -> {
                    binding.labelType.text = context.getString(R.string.follows_you)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_checkmark_12_filled)
                    binding.labelType.isVisible = true
                }

                relationTypes.contains(GuestRelationType.MY_FOLLOWING) -> {
                    binding.labelType.text = context.getString(R.string.following_you)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_available_12_filled)
                    binding.labelType.isVisible = true
                }

                relationTypes.contains(GuestRelationType.FRIEND_FRIENDS) -> {
                    binding.labelType.text = context.getString(R.string.mutual_friend)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_people_12_filled)
                    binding.labelType.isVisible = true
                }

                relationTypes.contains(GuestRelationType.FROM_CONTACTS) -> {
                    binding.labelType.text = context.getString(R.string.from_your_contacts)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_12_filled)
                    binding.labelType.isVisible = true
                }

                relationTypes.contains(GuestRelationType.FROM_MY_REGION) -> {
                    binding.labelType.text = context.getString(R.string.from_your_region)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_location_12_filled)
                    binding.labelType.isVisible = true
                }

                else -> {
                    binding.labelType.text = context.getString(R.string.interested_in_you)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_question_12_filled)
                }
            }
            bindPostImage(model?.getPreviewImageUrl())

            // INVISIBLE rather than GONE keeps the lock's space in the layout; a null model also
            // lands here, because null == false is false.
            binding.lock.visibility = if (model?.isUnlocked == false) View.VISIBLE else View.INVISIBLE

            // The prefix becomes part of contactName, so it falls inside the bold and blur ranges
            // below.
            val prefix = if (model?.isUnlocked == false) "  " else ""
            // Falls back from contactName to profileName, then to username, then to the unknown
            // string.
            val contactName = prefix + (model?.contactName
                ?: model?.user?.profileName
                ?: model?.user?.username
                ?: context.getString(R.string.unknown))

            // Only the exact value "profile" selects the profile text; any other value, including
            // null, selects the post text.
            val type = if (model?.targetType == "profile") {
                context.getString(R.string.screenshot_profile)
            } else {
                context.getString(R.string.screenshot_post)
            }

            val parser = DateParser()
            // If the date is missing or fails to parse, the time is an empty string and the title
            // ends with the separator.
            val relativeTime =
                parser.getDateTimeInMilliseconds(model?.createdAt)?.let { timeInMillis ->
                    DateUtils.getBriefRelativeTimeSpanString(
                        context,
                        Locale.getDefault(),
                        timeInMillis
                    )
                } ?: ""

            // Example: the name "Ann" gives "Ann " (length 4); if the type text had 6 characters,
            // startTypeSeparator would be 10, the index of " • ", so the gray and small spans
            // cover the separator and the time but not the type.
            val contactNameWithSpace = "$contactName "
            val typeWithSeparator = "$type • "

            val titleBuilder = SpannableStringBuilder()
                .append(contactNameWithSpace)
                .append(typeWithSeparator)
                .append(relativeTime)

            // Contact name style
            titleBuilder.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                contactNameWithSpace.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            if (model?.isUnlocked == false) {
                // The blur covers the whole name range, including any prefix and the trailing
                // space, so the locked name cannot be read.
                val blurMaskFilter = BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)
                titleBuilder.setSpan(
                    MaskFilterSpan(blurMaskFilter),
                    0,
                    contactNameWithSpace.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // For a String, count() equals length, so this index is where the separator begins.
            val startTypeSeparator = contactNameWithSpace.length + type.count()
            // Separator + time style
            titleBuilder.setSpan(
                ForegroundColorSpan(Color.GRAY),
                startTypeSeparator,
                titleBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The true argument makes 12 a dip value, so the separator and time scale with screen
            // density.
            titleBuilder.setSpan(
                AbsoluteSizeSpan(12, true),
                startTypeSeparator,
                titleBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // The blur mask filter only renders with a software layer
            if (model?.isUnlocked == false) {
                binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                // A recycled holder that last showed a locked entry would otherwise keep the
                // software layer.
                binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
            }

            binding.title.text = titleBuilder

            model?.let {
                bindImage(it, contactNameWithSpace)
                // The purchase button appears only for locked entries when singlePayment is set;
                // in every other case it is hidden, so recycled rows do not keep it.
                if(!it.isUnlocked && singlePayment){
                    binding.openSingle.isVisible = true
                    // If unlockPrice is null, null is passed as the format argument.
                    binding.openSingle.text = context.getString(R.string.open_single_guest, it.unlockPrice?.priceText)
                } else{
                    binding.openSingle.isGone = true
                }
            }

        }
    }

    override fun onClick(v: View?) {
        if (v?.id == binding.root.id) {
            model?.let {
                if (it.isUnlocked) {
                    callback?.openProfile(it)
                } else {
                    // Completion only sets the flag on this model instance; the row's visuals
                    // change only when it is bound again.
                    callback?.onItemClicked(it) { isCompleted ->
                        if (isCompleted) {
                            it.isUnlocked = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the drawable on the left side and clears the top, right and bottom compound drawables.
     */
    private fun AppCompatTextView.setDrawable(@DrawableRes id: Int) {
        setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this@ScreenShotViewHolder.context, id), null, null, null
        )
    }

    private fun bindImage(model: ActivitiesModel, userName: String) {
        // Passes the name with its trailing space, and the same locked flag as both of the last
        // two arguments.
        binding.avatar.loadGuestAvatar(model, userName, context, !model.isUnlocked, !model.isUnlocked)
    }

    private fun bindPostImage(thumbnailImage: String?) {
        // A null or empty URL hides the image view; clear cancels any pending load so a recycled
        // row does not show an older preview.
        if (!thumbnailImage.isNullOrEmpty()) {
            binding.contentImg.isVisible = true
            Glide.with(context)
                .load(thumbnailImage)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(binding.contentImg)
        } else {
            Glide.with(context).clear(binding.contentImg)
            binding.contentImg.isGone = true
        }
    }

    override fun isBought(item: BaseGuestViewItem, position: Int) {

    }

    /**
     * This constant tells the adapter which row type this holder serves.
     */
    override fun viewType(): Int {
        return BaseGuestViewItem.SCREENSHOTS_TYPE
    }
}
