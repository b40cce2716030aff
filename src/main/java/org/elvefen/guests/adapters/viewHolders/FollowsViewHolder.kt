/*
 * Renders one follow-activity row in a guest list and handles taps on it. bind takes the
 * ActivitiesModel out of a FollowsModel and keeps it in the model field. It then fills the
 * relation label, lock icon, styled title and avatar, and onClick reads that same stored field.
 * Locked models get a padded, blurred name and an avatar loaded with both lock flags set. No post
 * image or single-unlock button is bound for this row kind.
 */
package org.elvefen.guests.adapters.viewHolders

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
import android.view.View.OnClickListener
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import java.util.Locale
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.FollowsModel
import org.elvefen.loadGuestAvatar
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutGuestsItemBinding
import org.thoughtcrime.securesms.util.DateUtils

class FollowsViewHolder(
    val binding: LayoutGuestsItemBinding,
    val callback: GuestsCallback?,
    singlePayment: Boolean
): BaseGuestViewHolder(binding), OnClickListener {
    val context = itemView.context
    /**
     * Written by bind and read by onClick. While it is still null, taps are ignored.
     */
    var model: ActivitiesModel? = null

    /**
     * Loaded once per holder and reused on every bind.
     */
    private var icon = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_user_plus_12_regular)

    /**
     * Holds a single resource, so the random pick in bind always yields this string.
     */
    private val listStrings = listOf(
        R.string.unfollowed_you_1
    )

    init {
        binding.root.setOnClickListener(this)
    }
    override fun bind(item: BaseGuestViewItem, position: Int) {
        // Items of any other type are ignored, leaving the views as the previous bind set them.
        if (item is FollowsModel) {
            model = item.item
            var types: List<GuestRelationType> = model?.relationTypes ?: emptyList()

            binding.viewTypeImg.setImageDrawable(icon)
            binding.visitCount.visibility = View.GONE

            // The relation checks run in a fixed priority and the first match wins. For example, a
            // list with FRIEND_FRIENDS and FROM_MY_REGION shows the mutual-friend label. Unlisted
            // types fall back to the same label as an empty list.
            if (types.isEmpty()) {
                binding.labelType.text = context.getString(R.string.interested_in_you)
                binding.labelType.setDrawable(R.drawable.ic_fluent_person_question_12_filled)
            } else {
                if (types.contains(GuestRelationType.MY_FOLLOWER)) {
                    binding.labelType.text = context.getString(R.string.follows_you)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_checkmark_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.MY_FOLLOWING)) {
                    binding.labelType.text = context.getString(R.string.following_you)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_available_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.FRIEND_FRIENDS)) {
                    binding.labelType.text = context.getString(R.string.mutual_friend)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_people_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.FROM_CONTACTS)) {
                    binding.labelType.text = context.getString(R.string.from_your_contacts)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else if (types.contains(GuestRelationType.FROM_MY_REGION)) {
                    binding.labelType.text = context.getString(R.string.from_your_region)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_location_12_filled)
                    binding.labelType.visibility = View.VISIBLE
                } else {
                    binding.labelType.text = context.getString(R.string.interested_in_you)
                    binding.labelType.setDrawable(R.drawable.ic_fluent_person_question_12_filled)
                }

            }

            if (model?.isUnlocked == false) {
                binding.lock.visibility = View.VISIBLE
            } else {
                binding.lock.visibility = View.INVISIBLE
            }

            // When the model is locked, two leading spaces are added, and the blur span covers
            // them along with the name. The name falls back from contact name to profile name to
            // username to a placeholder, and it always ends in a space.
            val blurText = if (model?.isUnlocked == false) "  " else ""
            val name = blurText + (model?.contactName ?: model?.user?.profileName ?: model?.user?.username ?: context.getString(R.string.unknown)
                    ) + " "
            // Resolved on every bind, unlike in a fixed field. Its length marks where the gray
            // suffix span starts.
            val content = context.getString(listStrings.random())
            // An unparseable or missing date leaves the time empty, so the title ends with the
            // bullet separator.
            val dateTime =
                DateParser().getDateTimeInMilliseconds(model?.createdAt)?.let {
                    DateUtils.getBriefRelativeTimeSpanString(
                        context, Locale.getDefault(), it.toLong()
                    )
                } ?: ""

            val builder = SpannableStringBuilder().append(name).append(content).append( " • ").append(dateTime)

            builder.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (model?.isUnlocked == false) {
                builder.setSpan(
                    MaskFilterSpan(BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)),
                    0, name.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The gray, 12sp spans start at name.length + content.length, so only the bullet and
            // the time are styled. For example, a 6-char padded name and 14-char content start
            // both spans at index 20.
            builder.setSpan(ForegroundColorSpan(Color.GRAY), name.length + content.length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(AbsoluteSizeSpan(12, true), name.length + content.length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Blur mask filters need software rendering, so the software layer is set only for
            // locked rows. It is cleared otherwise, because holders are reused across rows.
            if (model?.isUnlocked == false) {
                binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
            }


            binding.title.text = builder
            // A null model skips the avatar load, and the avatar view keeps its earlier image.
            bindImage(model ?: return)
        }
    }

    override fun isBought(
        item: BaseGuestViewItem,
        position: Int
    ) {
    }

    override fun viewType(): Int {
        return BaseGuestViewItem.FOLLOWS_TYPE
    }

    override fun onClick(v: View?) {
        // Handles only taps on the root view, where init registered this listener.
        if (v?.id == binding.root.id) {
            val m = model ?: return
            if (m.isUnlocked) {
                callback?.openProfile(m)
            } else {
                // Only a Boolean true result marks the model unlocked. The lambda does not rebind,
                // so the lock icon and blur stay until the next bind.
                callback?.onItemClicked(m) {
                    val ok = it as? Boolean ?: false
                    if (ok) {
                        m.isUnlocked = true
                    }
                }
            }
        }
    }

    /**
     * Sets the drawable on the left and clears the other three compound drawables.
     */
    private fun TextView.setDrawable(
        @DrawableRes drawableId: Int
    ) {
        setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this@FollowsViewHolder.context,
                drawableId
            ), null, null, null
        )
    }

    private fun bindImage(model: ActivitiesModel) {
        // Passes an empty user name, where the favorite row passes its title name. Both lock flags
        // are the inverse of isUnlocked.
        binding.avatar.loadGuestAvatar(model, "", context, !model.isUnlocked, !model.isUnlocked)
    }
}
