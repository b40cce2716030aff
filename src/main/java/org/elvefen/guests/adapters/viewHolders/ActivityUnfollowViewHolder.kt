/*
 * Renders one "unfollowed you" activity row in the guests list and handles taps on it. bind takes
 * the ActivitiesModel out of an UnfollowModel, picks a relation label, builds one styled title
 * string and loads the avatar. The title's bold name prefix is blurred while the entry is locked.
 * onClick later reads the model that bind stored, so a tap before any bind does nothing. A
 * successful unlock through the callback sets isUnlocked on the model, and the row's visuals
 * reflect that flag the next time bind runs.
 */
package org.elvefen.guests.adapters.viewHolders

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MaskFilterSpan
import android.text.style.StyleSpan
import android.view.View

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import java.util.Locale

import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.UnfollowModel
import org.elvefen.loadGuestAvatar
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutGuestsItemBinding
import org.thoughtcrime.securesms.util.DateUtils

/**
 * singlePayment decides whether locked rows show the per-guest open button with its price.
 */
class ActivityUnfollowViewHolder(
    val binding: LayoutGuestsItemBinding,
    val callback: GuestsCallback?,
    val singlePayment: Boolean
) :
    BaseGuestViewHolder(binding),
    View.OnClickListener {

    init {
        // One listener on the root covers the whole row; onClick compares the view id against the
        // root's id.
        binding.root.setOnClickListener(this)
    }

    /**
     * Set only when bind receives an UnfollowModel, and read by onClick; it keeps its previous
     * value for any other item type.
     */
    var model: ActivitiesModel? = null
    val context: Context = itemView.context
    /**
     * Fetched once per holder and reused on every bind.
     */
    private var icon = ContextCompat.getDrawable(binding.root.context, R.drawable.user_minus_alt_12)
    private val content = context.getString(R.string.unfollowed_you_1)

    override fun bind(item: BaseGuestViewItem, position: Int) {
        if (item is UnfollowModel) {
            model = item.item
            // orEmpty sends a null relationTypes down the same path as an empty list.
            val relationTypes = model?.relationTypes.orEmpty()
            binding.viewTypeImg.setImageDrawable(icon)
            binding.viewTypeImg.visibility = View.VISIBLE
            binding.visitCount.visibility = View.GONE
            // Branch order sets priority: a list holding both MY_FOLLOWER and FROM_CONTACTS shows
            // "follows you". Only the first matching relation is labelled.
            if (relationTypes.isEmpty()) {
                binding.labelType.text = context.getString(R.string.interested_in_you)
                binding
                    .labelType
                    .setDrawable(R.drawable.ic_fluent_person_question_12_filled)
            } else if (relationTypes.contains(GuestRelationType.MY_FOLLOWER)) {
                binding.labelType.text = context.getString(R.string.follows_you)
                binding
                    .labelType
                    .setDrawable(R.drawable.ic_fluent_person_checkmark_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.MY_FOLLOWING)) {
                binding.labelType.text = context.getString(R.string.following_you)
                binding
                    .labelType
                    .setDrawable(R.drawable.ic_fluent_person_available_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.FRIEND_FRIENDS)) {
                binding.labelType.text = context.getString(R.string.mutual_friend)
                binding
                    .labelType
                    .setDrawable(R.drawable.ic_fluent_people_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.FROM_CONTACTS)) {
                binding.labelType.text = context.getString(R.string.from_your_contacts)
                binding
                    .labelType
                    .setDrawable(R.drawable.ic_fluent_person_12_filled)
                binding.labelType.visibility =
                    View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.FROM_MY_REGION)) {
                binding.labelType.text = context.getString(R.string.from_your_region)
                binding
                    .labelType
                    .setDrawable(R.drawable.ic_fluent_location_12_filled)
                binding.labelType.visibility =
                    View.VISIBLE
            } else {
                binding.labelType.text = context.getString(R.string.interested_in_you)
                binding
                    .labelType
                    .setDrawable(R.drawable.ic_fluent_person_question_12_filled)
            }

            // INVISIBLE rather than GONE keeps the lock's space, so the layout does not shift
            // between locked and unlocked rows.
            if (model != null && !model!!.isUnlocked) {
                binding.lock.visibility = View.VISIBLE
            } else {
                binding.lock.visibility = View.INVISIBLE
            }

            // The prefix is two spaces when locked, then the first non-null of contactName,
            // profileName and username (or the unknown string), then one space. For example, a
            // locked entry with no contact name and profileName "Ann" gives "  Ann ", length 6, so
            // the bold and blur spans cover [0, 6).
            val padding: String = ((if (model != null && !model!!.isUnlocked) "  " else "") + (
                model
                    ?.contactName
                    ?: model?.user?.profileName
                    ?: model?.user?.username
                    ?: context.getString(R.string.unknown)) +
                " ")

            // A null or unparsable createdAt gives an empty time, so the title ends with the bare
            // " • " separator.
            val strTime =
                DateParser().getDateTimeInMilliseconds(model?.createdAt)?.let {
                    DateUtils.getBriefRelativeTimeSpanString(
                        context,
                        Locale.getDefault(),
                        it.toLong()
                    )
                } ?: ""

            val text =
                SpannableStringBuilder()
                    .append(padding)
                    .append(content)
                    .append(" \u2022 ")
                    .append(strTime)

            // Bold covers the whole prefix, including the lock spacing and the trailing space.
            text.setSpan(StyleSpan(Typeface.BOLD), 0, padding.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (model != null && !model!!.isUnlocked) {
                text.setSpan(
                    MaskFilterSpan(
                        BlurMaskFilter(
                            15f,
                            BlurMaskFilter.Blur.NORMAL
                        )
                    ),
                    0,
                    padding.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // startTime is where the " • " separator begins. For example, a prefix of 6 plus a
            // content of 12 characters puts it at 18, so the gray colour and the smaller size run
            // from the bullet to the end of the text.
            val startTime = padding.length + content.length
            text.setSpan(
                ForegroundColorSpan(Color.GRAY),
                startTime,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The true flag makes the 12 a size in dp rather than pixels.
            text.setSpan(
                AbsoluteSizeSpan(12, true),
                startTime,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The blur mask filter is only drawn on a software layer
            if (model != null && !model!!.isUnlocked) {
                binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                // Resets the layer on recycled views that earlier showed a locked entry, so
                // unlocked rows go back to default rendering.
                binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
            }
            binding.title.text = text
            // If model is null, bind returns here and openSingle keeps whatever state an earlier
            // bind gave it. The name passed on includes the prefix's spaces.
            bindImage(model ?: return, padding)
            // The button appears only for locked entries when singlePayment is on. The model's
            // price text fills the string's format argument.
            if (model != null && !model!!.isUnlocked && singlePayment) {
                binding.openSingle.visibility = View.VISIBLE
                binding.openSingle.text =
                    context
                        .getString(
                            R.string.open_single_guest,
                            model?.unlockPrice?.priceText
                        )
            } else {
                binding.openSingle.visibility = View.GONE
            }
        }
    }

    /**
     * An unlocked entry opens the profile. A locked one goes to the callback, and on success only
     * the model flag changes; the row is not rebound here.
     */
    override fun onClick(v: View?) {
        if (v?.id == binding.root.id) {
            model?.also {
                if (it.isUnlocked) {
                    callback?.openProfile(it)
                } else {
                    callback?.onItemClicked(it) { success ->
                        if (success) {
                            it.isUnlocked = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells the adapter this holder serves the unfollow row type.
     */
    override fun viewType() = BaseGuestViewItem.UNFOLLOW_TYPE

    override fun isBought(item: BaseGuestViewItem, position: Int) {
    }

    /**
     * Places the drawable at the start side with its intrinsic bounds. The qualified this is
     * needed because inside this extension the receiver is the text view.
     */
    private fun AppCompatTextView.setDrawable(@DrawableRes drawableId: Int) {
        setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this@ActivityUnfollowViewHolder.context, drawableId),
            null,
            null,
            null
        )
    }

    /**
     * Passes the locked state, !isUnlocked, as both boolean arguments of loadGuestAvatar.
     */
    private fun bindImage(data: ActivitiesModel, name: String) {
        binding.avatar.loadGuestAvatar(
            data,
            name,
            context,
            !data.isUnlocked,
            !data.isUnlocked
        )
    }
}
