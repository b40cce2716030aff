/*
 * Renders one favorite-activity row in a guest list and handles taps on it. bind takes the
 * ActivitiesModel out of a FavoriteModel and keeps it in the model field. It then fills the
 * relation label, post preview, lock icon, styled title, avatar and single-unlock button, and
 * onClick later reads that same stored model. While the model is locked, the title name is padded
 * and blurred and the avatar is loaded with both lock flags set. A tap opens the profile when the
 * model is unlocked, and otherwise hands the model to the callback, which may mark it unlocked.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Locale
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.FavoriteModel
import org.elvefen.loadGuestAvatar
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutActivitiesWithPostItemBinding
import org.thoughtcrime.securesms.util.DateUtils

class FavoriteViewHolder(
    val binding: LayoutActivitiesWithPostItemBinding,
    val callback: GuestsCallback?,
    val singlePayment: Boolean
) : BaseGuestViewHolder(binding), OnClickListener {
    /**
     * Loaded once per holder and reused on every bind, because this row kind always shows the same
     * type icon.
     */
    private var icon =
        ContextCompat.getDrawable(binding.root.context, R.drawable.ic_fluent_bookmark_12_regular)
    /**
     * Set by bind and read by onClick. It stays null until the first bind with a FavoriteModel, so
     * a tap before then does nothing.
     */
    var model: ActivitiesModel? = null

    val context = itemView.context

    /**
     * Resolved once at construction. Its length tells bind where the gray time suffix begins.
     */
    private val content = context.getString(R.string.added_to_favorites_1)

    init {
        binding.root.setOnClickListener(this)
    }

    override fun bind(item: BaseGuestViewItem, position: Int) {
        // Items of any other type are ignored, so the views keep whatever the previous bind left
        // in them.
        if (item is FavoriteModel) {
            model = item.item
            var types: List<GuestRelationType> = model?.relationTypes ?: emptyList()

            binding.viewTypeImg.setImageDrawable(icon)
            binding.viewTypeImg.visibility = View.VISIBLE
            binding.visitCount.visibility = View.GONE

            // The checks run in a fixed priority and the first match wins. A list holding both
            // FROM_CONTACTS and MY_FOLLOWER therefore shows the follows-you label. Types outside
            // the five listed get the same label as an empty list.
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

            bindPostImage(model?.getPreviewImageUrl())


            if (model?.isUnlocked == false) {
                binding.lock.visibility = View.VISIBLE
            } else {
                binding.lock.visibility = View.INVISIBLE
            }

            // When the model is locked, the name gets two leading spaces, and the blur span below
            // covers them too. The name falls back from contact name to profile name to username
            // to a placeholder, and it always ends in a space that separates it from content.
            val blurText = if (model?.isUnlocked == false) "  " else ""
            val name = blurText + (model?.contactName ?: model?.user?.profileName ?: model?.user?.username ?: context.getString(R.string.unknown))+" "
            // If the date cannot be turned into milliseconds, the time part is empty and the title
            // ends with the bare bullet separator.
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
            // The gray, 12sp styling starts after name plus content, so it covers only the bullet
            // and the time. For example, a locked name "  Ann " (6 chars) with 17-char content
            // puts both spans from index 23 to the end.
            builder.setSpan(ForegroundColorSpan(Color.GRAY), name.length + content.length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(AbsoluteSizeSpan(12, true), name.length + content.length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // BlurMaskFilter is not drawn under hardware acceleration, so the title uses a
            // software layer only while the blur span is present. It is reset to none otherwise,
            // because recycled holders may carry the software layer from an earlier bind.
            if (model?.isUnlocked == false) {
                binding.title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                binding.title.setLayerType(View.LAYER_TYPE_NONE, null)
            }


            binding.title.text = builder
            // With no model, the avatar and single-unlock button keep their state from earlier
            // binds.
            val p = model ?: return
            // The padded name goes to the avatar as it is, leading and trailing spaces included.
            bindImage(p, name)

            // The pay-per-guest button appears only on locked rows, and only when the holder was
            // built with singlePayment. Its text embeds the model's unlock price text.
            if (model?.isUnlocked == false && singlePayment) {
                binding.openSingle.visibility = View.VISIBLE
                binding.openSingle.text = context.getString(
                    R.string.open_single_guest,
                    model?.unlockPrice?.priceText
                )
            } else {
                binding.openSingle.visibility = View.GONE
            }
        }
    }

    override fun isBought(
        item: BaseGuestViewItem,
        position: Int
    ) {
    }

    override fun viewType(): Int {
        return BaseGuestViewItem.FAVORITE_TYPE
    }

    /**
     * Only taps on the root view, where init registered this listener, are handled.
     */
    override fun onClick(v: View?) {
        if (v?.id == binding.root.id) {
            val m = model ?: return
            if (m.isUnlocked) {
                callback?.openProfile(m)
            } else {
                // The result counts as success only when it is a Boolean true. The lambda only
                // flips isUnlocked and does not rebind, so the row keeps its locked look until
                // bind runs again.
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
     * Places the drawable at the left and clears the top, right and bottom drawables, sizing it by
     * its intrinsic bounds.
     */
    private fun TextView.setDrawable(
        @DrawableRes drawableId: Int
    ) {
        setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this@FavoriteViewHolder.context,
                drawableId
            ), null, null, null
        )
    }

    private fun bindImage(model: ActivitiesModel, userName: String) {
        // Both lock flags passed to loadGuestAvatar are the inverse of isUnlocked.
        binding.avatar.loadGuestAvatar(model, userName, context, !model.isUnlocked, !model.isUnlocked)
    }

    private fun bindPostImage(url: String?) {
        // Null and empty URLs are handled alike: the Glide target is cleared, so a recycled view
        // drops any earlier image, and the view is hidden. DiskCacheStrategy.ALL keeps both the
        // source and the decoded image on disk.
        if (url != null && url.isNotEmpty()) {
            binding.contentImg.visibility = View.VISIBLE
            Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(binding.contentImg)
        } else {
            Glide.with(context).clear(binding.contentImg)
            binding.contentImg.visibility = View.GONE
        }

    }
}
