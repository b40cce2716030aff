/*
 * Binds one download activity into a list row and handles taps on that row. bind() takes the
 * ActivitiesModel from a DownloadModel and fills in the relation label, the post preview, the lock
 * state and a styled title line. It then sets the avatar and the single-unlock button. The bound
 * model is kept in a field so that onClick() can later either open the profile or ask the callback
 * to unlock the entry. The unlock result only updates that model's flag.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Locale
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.DownloadModel
import org.elvefen.loadGuestAvatar
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutActivitiesWithPostItemBinding
import org.thoughtcrime.securesms.util.DateUtils

class DownloadViewHolder(
            val binding: LayoutActivitiesWithPostItemBinding,
            val callback: GuestsCallback?,
            val singlePayment: Boolean
         ) : BaseGuestViewHolder(binding), View.OnClickListener {
    /**
     * Loaded once per holder and reused on every bind, so each row shows the same download icon.
     */
    private var icon: Drawable? = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_arrow_download_12_regular)
    var model: ActivitiesModel? = null
    val context: Context = itemView.context

    init {
        // Only the root view is registered, and onClick() checks for the root's id before acting.
        binding.root.setOnClickListener(this)
    }

    /**
     * This initializer reads context, so context has to be declared above it. Kotlin runs property
     * initializers in the order they are written.
     */
    private val content = context.getString(R.string.downloaded_your_content_1)

    override fun bind(item: BaseGuestViewItem, position: Int) {
        // Items of any other type are skipped, which leaves the row showing whatever it was last
        // bound to.
        if (item !is DownloadModel) {
            return
        }

        model = item.item
        val relationTypes = model?.relationTypes ?: listOf()

        binding.viewTypeImg.setImageDrawable(icon)
        binding.viewTypeImg.visibility = View.VISIBLE
        binding.visitCount.visibility = View.GONE

        // The branches are checked in order, so the first match decides the label. For example, a
        // list holding FROM_CONTACTS and MY_FOLLOWING shows the following_you text, because
        // MY_FOLLOWING is tested earlier.
        if (relationTypes.isEmpty()) {
            binding.labelType.text = context.getString(R.string.interested_in_you)
            binding.labelType.setDrawable(R.drawable.ic_fluent_person_question_12_filled)
        } else if (relationTypes.contains(GuestRelationType.MY_FOLLOWER)) {
            binding.labelType.text = context.getString(R.string.follows_you)
            binding.labelType.setDrawable(R.drawable.ic_fluent_person_checkmark_12_filled)
            binding.labelType.visibility = View.VISIBLE

        } else if (relationTypes.contains(GuestRelationType.MY_FOLLOWING)) {
            binding.labelType.text = context.getString(R.string.following_you)
            binding.labelType.setDrawable(R.drawable.ic_fluent_person_available_12_filled)
            binding.labelType.visibility = View.VISIBLE

        } else if (relationTypes.contains(GuestRelationType.FRIEND_FRIENDS)) {
            binding.labelType.text = context.getString(R.string.mutual_friend)
            binding.labelType.setDrawable(R.drawable.ic_fluent_people_12_filled)
            binding.labelType.visibility = View.VISIBLE

        } else if (relationTypes.contains(GuestRelationType.FROM_CONTACTS)) {
            binding.labelType.text = context.getString(R.string.from_your_contacts)
            binding.labelType.setDrawable(R.drawable.ic_fluent_person_12_filled)
            binding.labelType.visibility = View.VISIBLE

        } else if (relationTypes.contains(GuestRelationType.FROM_MY_REGION)) {
            binding.labelType.text = context.getString(R.string.from_your_region)
            binding.labelType.setDrawable(R.drawable.ic_fluent_location_12_filled)
            binding.labelType.visibility = View.VISIBLE

        } else {
            binding.labelType.text = context.getString(R.string.interested_in_you)
            binding.labelType.setDrawable(R.drawable.ic_fluent_person_question_12_filled)
        }

        bindPostImage(model?.getPreviewImageUrl())

        if (model?.isUnlocked == false) {
            binding.lock.visibility = View.VISIBLE
        } else {
            binding.lock.visibility = View.INVISIBLE
        }

        // For a locked entry, the two leading spaces become part of the name range. That range is
        // what gets the bold span and the blur span below.
        val spaces = if (model?.isUnlocked == false) "  " else ""
        // The name falls back from contactName to profileName to username, and then to the unknown
        // string. A trailing space always separates it from the content text.
        val userName: String = (model?.contactName
            ?: (model?.user?.profileName
            ?: (model?.user?.username ?: context.getString(R.string.unknown)))) + " "

        val createdAt = DateParser().getDateTimeInMilliseconds(model?.createdAt)?.toLong()
        // When createdAt is missing or cannot be parsed, dateText is empty, but " • " is still
        // appended.
        val dateText = createdAt?.let {
            DateUtils.getBriefRelativeTimeSpanString(
                context, Locale.getDefault(), it
            )
        } ?: ""
        val date = SpannableStringBuilder()
            .append(spaces + userName)
            .append(content)
            .append(" • ")
            .append(dateText)

        date.apply {
            // Every span offset is derived from the same spaces + userName string, so they line up
            // with the text appended above.
            setSpan(StyleSpan(Typeface.BOLD), 0, (spaces + userName).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            if (model?.isUnlocked == false) {
                setSpan(
                    MaskFilterSpan(BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)),
                    0,
                    (spaces + userName).length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Gray and 12dp text cover everything after the content string, which is the bullet
            // plus the date. For example, with a locked name "Ann ", the name part "  Ann " has
            // length 6. With a 20-character content string, the styling then runs from offset 26
            // to the end.
            val start = (spaces + userName).length + content.length
            val end = date.length

            setSpan(ForegroundColorSpan(Color.GRAY), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AbsoluteSizeSpan(12, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Blur mask filters only render on a software layer
        if (model?.isUnlocked == false) {
            binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        } else {
            // The software layer is reset here because the holder is recycled, and a row that was
            // locked before would otherwise keep it.
            binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
        }

        binding.title.text = date

        // When model is null, binding stops here, and the avatar and openSingle keep the state
        // from an earlier bind.
        val activity = model ?: return

        // The avatar gets the same name string, leading spaces included, and the locked state is
        // passed in both flag positions.
        bindImage(activity, spaces + userName)

        // The button appears only for a locked entry when singlePayment is set. Its label is
        // formatted with the price text, which may be null.
        if (activity.isUnlocked.not() && singlePayment) {
            binding.openSingle.visibility = View.VISIBLE
            binding.openSingle.text = context.getString(
                R.string.open_single_guest,
                activity.unlockPrice?.priceText
            )
        } else {
            binding.openSingle.visibility = View.GONE
        }
    }

    override fun isBought(item: BaseGuestViewItem, position: Int) {

    }

    override fun viewType(): Int = BaseGuestViewItem.DOWNLOAD_TYPE

    override fun onClick(v: View?) {
        if (v?.id == binding.root.id) {
            model?.let { model ->
                if (model.isUnlocked) {
                    callback?.openProfile(model)

                } else {
                    callback?.onItemClicked(model) { isUnlocked ->
                        if (isUnlocked) {
                            // Only the model flag is changed here; the row's views show the new
                            // state on its next bind().
                            model.isUnlocked = true
                        }

                    }
                }
            }
        }
    }

    /**
     * Sets the drawable at the start (left) position at its intrinsic size and clears the other
     * three positions.
     */
    private fun AppCompatTextView.setDrawable(@DrawableRes id: Int) {
        this.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this@DownloadViewHolder.context, id), null, null, null
        )
    }

    private fun bindImage(model: ActivitiesModel, userName: String) {
        binding.avatar.loadGuestAvatar(model, userName, context, !model.isUnlocked, !model.isUnlocked)
    }

    private fun bindPostImage(url: String?) {
        if (url.isNullOrEmpty()) {
            // Clearing cancels any pending Glide load for this view and removes an image left over
            // from the row's previous use.
            Glide.with(context).clear(binding.contentImg)
            binding.contentImg.visibility = View.GONE

        } else {
            binding.contentImg.visibility = View.VISIBLE
            Glide
                .with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(binding.contentImg)
        }
    }

}
