/*
 * Binds one gift row: the gift icon, plus the giver's avatar chosen by the viewer's status and the
 * gift's anonymity. A blur transform and a default person drawable are built once per holder and
 * reused on every bind.
 */
package org.elvefen.profile.adapters

import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import org.elvefen.getUserAvatar
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.request.models.MembershipType
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.contacts.avatars.ResourceContactPhoto
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.util.BlurTransformation

class GiftAdapterVh(itemView: View): RecyclerView.ViewHolder(itemView) {

    private val avatarView = itemView.findViewById<AppCompatImageView>(R.id.avatar)
    private val gift = itemView.findViewById<AppCompatImageView>(R.id.gift_image)

    private val transformBlur = BlurTransformation(itemView.context, 0.05f, 0.8f, true)

    private val fallbackPhotoDrawable: Drawable = ResourceContactPhoto(
        R.drawable.ic_fluent_person_14,
        R.drawable.ic_fluent_person_14
    ).asSmallDrawable(itemView.context, AvatarColor.UNKNOWN, false)



    /**
     * A null model leaves the row showing whatever it held before.
     */
    fun bind(model: org.elvefen.request.models.Gift?, membershipType: List<MembershipType>?, isSelf: Boolean?) {
        if (model != null) {
            val request = GlideApp.with(itemView.context).load(model.icon)
            request.into(gift)
            // With no giver, this generated avatar falls back to id 0 and a null name.
            val userAvatar = itemView.context.getUserAvatar(model.giverUser?.id ?: 0, model.giverUser?.profileName ?: model.giverUser?.username)
            val options = Glide.with(itemView.context)
                .load(model.giverUser?.avatar)
                .fallback(fallbackPhotoDrawable)
                .error(fallbackPhotoDrawable)

            // A null isSelf skips this branch. For example, isSelf false with a premium membership
            // and an anonymous gift reaches the third branch.
            if (isSelf == false && !membershipType.isPremium() && !membershipType.isVerified()) {
                options
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .transform(transformBlur, CircleCrop())
                    .into(avatarView)
            } else if (isSelf == true && model.isAnonymous == false) {
                options
                    .fallback(userAvatar)
                    .error(userAvatar)
                    .transform(CircleCrop())
                    .into(avatarView)
            } else if (model.isAnonymous == true || model.isHidden == true) {
                Glide.with(itemView.context).clear(avatarView)
                avatarView.setImageDrawable(fallbackPhotoDrawable)
            } else {
                options
                    .fallback(fallbackPhotoDrawable)
                    .error(fallbackPhotoDrawable)
                    .transform(CircleCrop())
                    .into(avatarView)
            }
        }
    }
}
