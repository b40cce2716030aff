/*
 * Renders one share activity row in the guests list. bind reads the ActivitiesModel inside a
 * SharesModel and fills the relation label, an optional post preview, a styled title line, the
 * avatar and an open-single button, and it keeps that model in a field for clicks. A locked
 * activity gets a lock icon and a bold, blurred name drawn on a software layer. A click on the
 * root either opens the profile or asks the callback to unlock. On success it marks the model
 * unlocked and rebinds this same holder, so the row switches to its unlocked look in place.
 */
package org.elvefen.guests.adapters.viewHolders

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.Typeface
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
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Locale

import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.SharesModel
import org.elvefen.loadGuestAvatar
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutActivitiesWithPostItemBinding
import org.thoughtcrime.securesms.util.DateUtils

class ShareViewHolder(
    val binding: LayoutActivitiesWithPostItemBinding,
    val callback: GuestsCallback?,
    val singlePayment: Boolean,
) : BaseGuestViewHolder(binding), View.OnClickListener {

    /**
     * Registers the root click listener. onClick only reads model when a click arrives, so running
     * this before the fields below are initialised is harmless.
     */
    init {
        binding.root.setOnClickListener(this)
    }

    /**
     * Loaded once per holder and reused by every bind.
     */
    private var icon = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_send_12_regular)
    val context: Context = itemView.context
    /**
     * Set on each bind and read by onClick. It is null before the first bind or when the
     * SharesModel carries no item, and in that case clicks do nothing.
     */
    var model: ActivitiesModel? = null

    /**
     * Items that are not a SharesModel are ignored, so the row keeps its previous content. The
     * position argument is not used.
     */
    override fun bind(item: BaseGuestViewItem, position: Int) {
        if (item is SharesModel) {
            model = item.item
            val stringBuilder = StringBuilder()
            val relationTypes = item.item?.relationTypes ?: listOf()
            binding.viewTypeImg.setImageDrawable(icon)
            binding.visitCount.isVisible = false
            binding.viewTypeImg.isVisible = true

            // The first matching branch wins, in this order: follower, following, mutual friend,
            // contacts, region. For example, [FROM_CONTACTS, MY_FOLLOWER] shows "follows you". The
            // empty and else branches do not touch visibility, so the label keeps whatever
            // visibility it already had.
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
            // Called on every bind, so a recycled row drops or replaces the previous preview.
            bindPostImage(item.item?.getPreviewImageUrl())
            if (item.item != null && !item.item!!.isUnlocked) {
                // These two spaces become part of name, so the bold and blur spans and the name
                // passed to bindImage include them.
                stringBuilder.append("  ")
                binding.lock.visibility = View.VISIBLE
            } else binding.lock.visibility = View.INVISIBLE
            // The name falls back from contactName to profileName to username, and then to the
            // unknown string. The trailing space is part of name, so it is covered by the bold
            // span.
            var name = stringBuilder.append(item.item?.contactName ?: item.item?.user?.profileName
            ?: item.item?.user?.username ?: context.getString(R.string.unknown)).append(" ").toString()
            // Only an exact "profile" targetType gives the profile text. Any other value,
            // including null, counts as a shared post.
            val content = if (item.item?.targetType == "profile") {
                context.getString(R.string.shared_profile)
            } else {
                context.getString(R.string.shared_post)
            }
            val time = DateParser().getDateTimeInMilliseconds(item.item?.createdAt)?.toLong()
            // With no parsable createdAt, dateTime is empty but " • " is still appended.
            val dateTime = if (time != null) {
                DateUtils.getBriefRelativeTimeSpanString(context, Locale.getDefault(), time) ?: ""
            } else ""
            // Text is name + content + " • " + dateTime. For an unlocked "Ann", name is "Ann " (4 chars),
            // so bold covers 0..4 and the grey 12dp styling starts at 4 + content.length, covering "
            // • " and the time.
            val span = SpannableStringBuilder()
                .append(name).append(content).append(" • ").append(dateTime).apply {
                    // For a locked "Ann", name is "  Ann " (6 chars), so both the bold span and
                    // the blur span cover 0..6.
                    setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (item.item != null && !item.item!!.isUnlocked)
                        setSpan(
                            MaskFilterSpan(BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)),
                            0,
                            name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                    // Both the grey span and the 12dp span start right after content. With no
                    // parsable date they cover only " • ".
                    setSpan(
                        ForegroundColorSpan(Color.GRAY),
                        (name.length + content.length),
                        this.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    setSpan(
                        AbsoluteSizeSpan(12, true),
                        name.length + content.length,
                        this.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }

            // Software layer is required for the blur mask filter to be drawn
            if (item.item != null && !item.item!!.isUnlocked) {
                binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                // Resets the layer type because holders are recycled. Without this, an unlocked
                // row reusing a locked row's view would keep drawing in software.
                binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
            }
            binding.title.setText(span)
            // With no item, the avatar and the open-single button keep their previous state.
            item.item?.let {
                bindImage(it, name)
                // The button appears only for locked activities when singlePayment is true. Its
                // text is filled from unlockPrice's priceText.
                if(!it.isUnlocked && singlePayment){
                    binding.openSingle.isVisible = true
                    binding.openSingle.text = context.getString(R.string.open_single_guest, it.unlockPrice?.priceText)
                }else{
                    binding.openSingle.isVisible = false
                }
            }

        }
    }

    override fun isBought(item: BaseGuestViewItem, position: Int) {
    }

    override fun viewType(): Int = BaseGuestViewItem.SHARE_TYPE

    /**
     * Clicks from any view other than the root are ignored.
     */
    override fun onClick(v: View?) {
        if (v?.id == binding.root.id) {
            model?.let { activity ->
                if (activity.isUnlocked) {
                    callback?.openProfile(activity)
                } else {
                    // The callback receives a completion lambda. On true, the same ActivitiesModel
                    // object that the bound SharesModel holds is marked unlocked and wrapped in a
                    // new SharesModel for the rebind. On false, nothing changes.
                    callback?.onItemClicked(activity) { unlocked ->
                        if(unlocked) {
                            activity.isUnlocked = true
                            bind(SharesModel(activity), adapterPosition) }
                        }
                }
            }
        }
    }

    /**
     * Sets the drawable in the left slot and clears the other three compound drawables.
     */
    private fun AppCompatTextView.setDrawable(@DrawableRes id: Int) {
        setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, id), null, null, null
        )
    }

    private fun bindImage(model: ActivitiesModel, name: String) {
        // The name passed here includes the leading spaces for locked items and the trailing
        // space. Both boolean flags are true only for locked activities.
        binding.avatar.loadGuestAvatar(model, name, context, !model.isUnlocked, !model.isUnlocked)
    }

    private fun bindPostImage(imageUrl: String?) {
        // Clearing cancels any pending Glide load into this view. Without it, a recycled row could
        // later show the previous item's image.
        if (imageUrl.isNullOrEmpty()) {
            Glide.with(context).clear(binding.contentImg)
            binding.contentImg.isVisible = false
        } else {
            binding.contentImg.isVisible = true
            // DiskCacheStrategy.ALL caches both the original download and the transformed result
            // on disk.
            Glide.with(context).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(binding.contentImg)
        }
    }

}
