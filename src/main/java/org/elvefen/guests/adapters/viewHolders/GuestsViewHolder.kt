/*
 * Binds one guest visit to a row and handles taps on it. bind picks a relation label and icon,
 * builds a styled line of name, random caption and relative time, blurs the name and avatar while
 * the guest is locked, and shows the visit count and a single-unlock button. Taps go to the
 * callback: unlocked guests open a profile, locked ones ask to unlock, and success flips
 * isUnlocked on the shared model and rebinds in place. The current model lives in a field set by
 * bind and read by onClick, so a tap always acts on the last bound guest.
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
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.GuestModel
import org.elvefen.loadGuestAvatar
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.elvefen.utils.PostUtil
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutGuestsItemBinding
import org.thoughtcrime.securesms.util.DateUtils
import java.util.Locale

class GuestsViewHolder(
    val binding: LayoutGuestsItemBinding,
    val callback: GuestsCallback?,
    val singlePayment: Boolean
) :
    BaseGuestViewHolder(binding), View.OnClickListener {
    val context: Context = itemView.context
    /**
     * Set on every bind of a GuestModel and read by onClick; null until the first such bind, in
     * which case taps do nothing.
     */
    var model: ActivitiesModel? = null
    /**
     * Captions for ordinary guests; bind draws one at random on each call, so the text can change
     * when the row is rebound or recycled.
     */
    private val listStrings = listOf(
        R.string.guest_label_1,
        R.string.guest_label_2,
        R.string.guest_label_3
    )

    init {
        binding.root.setOnClickListener(this)
    }

    /**
     * Only taps on the root view count, and the unlock result comes back through a lambda that may
     * run after the holder has been rebound.
     */
    override fun onClick(v: View?) {
        if (v?.id == binding.root.id)
            model?.let {
                if (it.isUnlocked) {
                    callback?.openProfile(it)
                } else {
                    callback?.onItemClicked(it) { unlocked ->
                        if (unlocked) {
                            // Mutates the shared ActivitiesModel so later binds of this item also
                            // show it unlocked, then rebinds at the holder's current
                            // adapterPosition.
                            it.isUnlocked = true
                            bind(GuestModel(it), adapterPosition)
                        }
                    }
                }
            }
    }

    override fun viewType(): Int = BaseGuestViewItem.GUEST_TYPE

    override fun bind(item: BaseGuestViewItem, position: Int) {
        if (item is GuestModel) {
            model = item.item
            val relationTypes = model?.relationTypes ?: emptyList()
            val isChatProfile = model?.isChatProfileGuest() == true
            binding.viewTypeImg.visibility = View.GONE

            // Labels go by priority, not list order: with relationTypes [FROM_CONTACTS,
            // MY_FOLLOWER] the follower branch wins and the row reads follows_you. An empty list
            // or one with no listed type gets interested_in_you.
            if (relationTypes.isEmpty()) {
                binding.labelType.text = context.getString(R.string.interested_in_you)

                setDrawable(binding.labelType, R.drawable.ic_fluent_person_question_12_filled)
            } else if (relationTypes.contains(GuestRelationType.MY_FOLLOWER)) {
                binding.labelType.text = context.getString(R.string.follows_you)

                setDrawable(binding.labelType, R.drawable.ic_fluent_person_checkmark_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.MY_FOLLOWING)) {
                binding.labelType.text = context.getString(R.string.following_you)

                setDrawable(binding.labelType, R.drawable.ic_fluent_person_available_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.FRIEND_FRIENDS)) {
                binding.labelType.text = context.getString(R.string.mutual_friend)

                setDrawable(binding.labelType, R.drawable.ic_fluent_people_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.FROM_CONTACTS)) {
                binding.labelType.text = context.getString(R.string.from_your_contacts)
                setDrawable(binding.labelType, R.drawable.ic_fluent_person_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else if (relationTypes.contains(GuestRelationType.FROM_MY_REGION)
            ) {
                binding.labelType.text = context.getString(R.string.from_your_region)
                setDrawable(binding.labelType, R.drawable.ic_fluent_location_12_filled)
                binding.labelType.visibility = View.VISIBLE
            } else {
                binding.labelType.text = context.getString(R.string.interested_in_you)
                setDrawable(binding.labelType, R.drawable.ic_fluent_person_question_12_filled)
            }

            if (model?.isUnlocked == false) {
                binding.lock.visibility = View.VISIBLE
            } else {
                binding.lock.visibility = View.INVISIBLE
            }

            // Locked guests get two leading spaces; they, like the trailing space, are counted in
            // userName, so the bold and blur spans below cover them.
            val prefix = if (model?.isUnlocked == false) {
                "  "
            } else "";
            // The name falls back from contactName to profileName, then to username, then to the
            // unknown string.
            val userName = prefix + (model?.contactName
                ?: model?.user?.profileName ?: model?.user?.username
                ?: context.getString(R.string.unknown)) + " "

            val restText = if (isChatProfile)
                context.getString(R.string.guest_label_from_chat)
            else
                context.getString(
                    listStrings.random()
                )
            val dateParser = DateParser()
            // A null or unparsable viewedAt gives an empty time, so the line ends with the bullet
            // and nothing after it.
            val timeInMilliseconds = dateParser.getDateTimeInMilliseconds(model?.viewedAt)
            val briefRelativeTimeSpanString =
                timeInMilliseconds?.toLong()?.let {
                    DateUtils.getBriefRelativeTimeSpanString(
                        context,
                        Locale.getDefault(),
                        it
                    )
                } ?: ""

            // Text is name, caption, then " • " and the time; span offsets below come from the
            // lengths of these parts.
            val spannableString =
                SpannableStringBuilder().append(userName).append(restText).append(" \u2022 ")
                    .append(briefRelativeTimeSpanString)
            // Bold spans only the name part, for example indices 0 to 6 for "  Ann " including the
            // prefix.
            spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, userName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            if (model?.isUnlocked == false) {
                spannableString.setSpan(
                    MaskFilterSpan(
                        BlurMaskFilter(
                            15.0f,
                            BlurMaskFilter.Blur.NORMAL
                        )
                    ), 0, userName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Gray and the 12dp size start after the caption: with a 6-char name and a 10-char
            // caption they cover index 16 to the end, that is, the bullet and the time.
            spannableString.setSpan(
                ForegroundColorSpan(Color.GRAY),
                userName.length + restText.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                AbsoluteSizeSpan(12, true),
                userName.length + restText.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // BlurMaskFilter is not drawn on a hardware-accelerated canvas, so locked rows use a
            // software layer; unlocked rows reset it because holders are reused.
            if (model?.isUnlocked == false) {
                binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
            }
            binding.title.text = spannableString
            // If model is null, binding stops here and the visit count and unlock button keep
            // their previous state.
            model?.let { bindImage(it, userName) } ?: return
            // Any count other than zero is shown as PostUtil.moreHundredCount formats it, on a
            // primary-colour tinted badge.
            if (model?.visitCount != 0) {
                binding.visitCount.visibility = View.VISIBLE
                binding.visitCount.text = PostUtil.moreHundredCount(model?.visitCount!!)

                binding.visitCount.backgroundTintList =
                    AppCompatResources.getColorStateList(context, R.color.signal_colorPrimary)
            } else {
                binding.visitCount.visibility = View.GONE
            }

            // The single-unlock button appears only for a locked guest when the holder was built
            // with singlePayment, showing the unlock price text.
            if (model?.isUnlocked == false && singlePayment) {
                binding.openSingle.visibility = View.VISIBLE
                binding.openSingle.text =
                    context.getString(R.string.open_single_guest, model?.unlockPrice?.priceText)
            } else
                binding.openSingle.visibility = View.GONE
        }
    }

    /**
     * Places the icon at the start (left) with its intrinsic size and clears the other three
     * compound drawables.
     */
    private fun setDrawable(textView: AppCompatTextView, @DrawableRes drawable: Int) {
        textView.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                context,
                drawable
            ), null, null, null
        )
    }

    /**
     * Passes the displayed name, including any prefix and trailing space, and the locked state
     * twice to loadGuestAvatar for the avatar view.
     */
    private fun bindImage(model: ActivitiesModel, usName: String) {
        with(binding.avatar) {
            loadGuestAvatar(
                model,
                usName,
                this@GuestsViewHolder.context,
                !model.isUnlocked,
                !model.isUnlocked
            )
        }
    }

    override fun isBought(item: BaseGuestViewItem, position: Int) {
        return
    }
}
