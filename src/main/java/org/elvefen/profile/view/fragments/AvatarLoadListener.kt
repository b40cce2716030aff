/*
 * Glide listener for the profile avatar that puts the loaded image into the binding's avatar view
 * itself. When loading fails, it shows the avatar from getUserAvatar instead.
 */
package org.elvefen.profile.view.fragments

import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import org.elvefen.getUserAvatar
import org.elvefen.request.models.ProfileData
import org.thoughtcrime.securesms.databinding.FragmentProfileBinding

class AvatarLoadListener(
    private val fragment: ProfileFragment,
    private val data: ProfileData,
    private val binding: FragmentProfileBinding
) : RequestListener<Drawable> {

    override fun onLoadFailed(
        error: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean
    ): Boolean {
        // The fallback is keyed by the profile id and labelled with the profile name, or the
        // username when the name is null.
        val default = fragment.requireContext().getUserAvatar(data.id, data.profileName ?: data.username)
        binding.avatar.setImage(default)
        // Returning true tells Glide the failure is handled, so Glide skips its own error handling
        // for the target.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable?>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        binding.avatar.setImage(resource)
        // True here also stops Glide from setting the resource on the target, so only this view
        // update applies.
        return true
    }
}
