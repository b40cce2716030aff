/*
 * Fills a bottom sheet that shows one received gift: its title, icon, creation date and, depending
 * on the viewer and the gift's flags, the giver's real, blurred or hidden identity. The host calls
 * onViewCreated once the layout exists; it stores the gift, membership list and isSelf flag in
 * fields that onClick later reads. isSelf selects between setupForGiver, which adds the hide
 * controls and an activate-or-close button, and setupForAntherUser, which decides how much of the
 * giver to reveal. Clicks are routed through this class to GiftInfoCallBack, and the hide controls
 * also change the stored Gift in place before notifying it.
 */
package org.elvefen.profile.view.bottomsheets

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.View.OnClickListener
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.elvefen.getUserAvatar
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.request.models.Gift
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.UsagesStatus
import org.elvefen.request.models.VisibilityStatus
import org.elvefen.utils.DateParser
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.contacts.avatars.GeneratedContactPhoto
import org.thoughtcrime.securesms.contacts.avatars.ResourceContactPhoto
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.util.BlurTransformation

/**
 * Holds no reference to the root view after construction; every child is looked up once here, so
 * the layout must contain all ten ids or construction fails.
 */
class GiftInfoBottomSheetVh(
    view: View,
    private val callback: GiftInfoCallBack
) : OnClickListener {
    private val title: TextView = view.findViewById(R.id.title)
    private val profileName: TextView = view.findViewById(R.id.profile_name)
    private val username: TextView = view.findViewById(R.id.username)
    private val icon: AppCompatImageView = view.findViewById(R.id.icon)
    private val hideOneGift: MaterialSwitch = view.findViewById(R.id.hide_one_gift)
    private val hideIcon: AppCompatImageView = view.findViewById(R.id.hide_icon)
    private val separator: View = view.findViewById(R.id.separator)
    private val avatar: AppCompatImageView = view.findViewById(R.id.avatar)
    private val close: MaterialButton = view.findViewById(R.id.button)
    private val date: TextView = view.findViewById(R.id.date)

    private val hideDrawable: Drawable? =
        AppCompatResources.getDrawable(view.context, R.drawable.ic_fluent_eye_24_regular)
    private val hideOffDrawable: Drawable? =
        AppCompatResources.getDrawable(view.context, R.drawable.ic_fluent_eye_off_24_regular)

    private val blackColor: Int = ContextCompat.getColor(view.context, R.color.signal_inverse_primary)
    private val whiteColor: Int = ContextCompat.getColor(view.context, R.color.white)
    private val textPrimaryColor: Int = ContextCompat.getColor(view.context, R.color.signal_text_primary)
    private val colorPrimary: Int = ContextCompat.getColor(view.context, R.color.signal_colorPrimary)
    private val secondaryButtonColor: Int = ContextCompat.getColor(view.context, R.color.link_color_secondary_button)

    /**
     * These three fields stay null until onViewCreated runs; onClick does nothing while data is
     * null.
     */
    private var membershipType: List<MembershipType>? = null
    private var isSelf: Boolean? = null
    private var data: Gift? = null

    // Placeholder avatar used behind the blurred giver photo
    private val fallbackPhotoDrawable: Drawable = data?.giverUser?.username?.let {
        // Evaluated only once, during construction, from whatever data holds at that moment; the
        // chain tries the giver's username, then the profile name, and otherwise uses a generic
        // outline icon tinted AvatarColor.UNKNOWN.
        val color = AvatarColor.valueOf(SignalStore.settings().getUserAvatarIfExist(data?.giverUser?.id.toString()))
        val drawable = GeneratedContactPhoto(
            data?.giverUser?.username.toString(),
            R.drawable.ic_profile_outline_40,
            AndroidUtilities.dp(30f)
        )
        drawable.asSmallDrawable(view.context, color, false)
    } ?: run {
        data?.giverUser?.profileName?.let {
            val color = AvatarColor.valueOf(SignalStore.settings().getUserAvatarIfExist(data?.giverUser?.id.toString()))
            val drawable = GeneratedContactPhoto(
                data?.giverUser?.username.toString(),
                R.drawable.ic_profile_outline_40,
                AndroidUtilities.dp(30f)
            )
            drawable.asSmallDrawable(view.context, color, false)
        } ?: run {
            ResourceContactPhoto(
                R.drawable.ic_profile_outline_40,
                R.drawable.ic_profile_outline_20
            ).asDrawable(view.context, AvatarColor.UNKNOWN, false)
        }
    }

    /**
     * Updates the local Gift before notifying the callback, so the in-memory model matches the
     * switch if the sheet is shown again.
     */
    private fun checkedGift() {
        data?.isHidden = hideOneGift.isChecked
        callback.hideGiftCheckBox(data?.id, hideOneGift.isChecked)
    }

    /**
     * One listener handles all six clickable views; onClick tells them apart by view id.
     */
    init {
        hideIcon.setOnClickListener(this)
        close.setOnClickListener(this)
        hideOneGift.setOnClickListener(this)
        avatar.setOnClickListener(this)
        profileName.setOnClickListener(this)
        username.setOnClickListener(this)
    }

    /**
     * data is assigned before the membershipType check, so a null membership list returns with the
     * gift stored but nothing rendered, and later clicks still act on that gift.
     */
    fun onViewCreated(view: View, membershipType: List<MembershipType>?, gift: Gift?, isSelf: Boolean) {
        data = gift ?: return
        membershipType ?: return
        this.membershipType = membershipType
        title.text = gift.title
        this.isSelf = isSelf
        icon.let {
            Glide.with(view.context).load(data?.icon).into(it)
        }
        // A missing createdAt is passed as an empty string, which formatDateTime turns into the
        // fallback text.
        date.text = formatDateTime(data?.createdAt ?: "", view.context)

        if (!isSelf) {
            setupForAntherUser(view, gift, membershipType)
        } else {
            setupForGiver(view, gift, membershipType)
        }
    }

    private fun setupForAntherUser(view: View, gift: Gift, membershipType: List<MembershipType>) {
        hideIcon.visibility = View.GONE
        hideOneGift.visibility = View.GONE
        separator.visibility = View.GONE
        setupGiftUserVisibility(gift, membershipType, view.context)
    }

    private fun setupForGiver(view: View, gift: Gift, membershipType: List<MembershipType>) {
        hideIcon.visibility = View.VISIBLE
        hideOneGift.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE

        // The button becomes an activate action only when the gift's status equals the GiftActive
        // ordinal and the membership list is not premium; every other case shows a neutral close
        // button, and in both cases the click goes to callback.close with the status.
        if (data?.status == UsagesStatus.GiftActive.ordinal && isSelf == true && !membershipType.isPremium()) {
            close.text = view.context.getString(R.string.activate_button)
            close.setTextColor(whiteColor)
            close.setBackgroundColor(colorPrimary)
        } else {
            close.text = view.context.getString(R.string.close)
            close.setTextColor(textPrimaryColor)
            close.setBackgroundColor(secondaryButtonColor)
        }

        gift.giverUser?.let { user ->
            profileName.text = user.profileName ?: ""
            if (!user.username.isNullOrEmpty()) {
                username.text = "@${user.username}"
            }
            // Used by Glide both when user.avatar is null (fallback) and when loading fails
            // (error).
            val fallbackAvatar = view.context.getUserAvatar(user.id, data?.giverUser?.profileName)
            Glide.with(view.context)
                .load(user.avatar)
                .fallback(fallbackAvatar)
                .error(fallbackAvatar)
                .transform(CircleCrop())
                .into(avatar)
        }

        // Visibility and isHidden are separate flags: the eye icon reflects visibility, the switch
        // reflects isHidden, with null treated as not hidden.
        updateVisibilityUI(gift.visibility)
        hideOneGift.isChecked = gift.isHidden ?: false

        // Runs after the giver block so the hidden name, message and avatar overwrite the real
        // giver details already written.
        if (data?.isAnonymous == true) {
            separator.visibility = View.GONE
            hideIcon.visibility = View.GONE
            applyHiddenProfile(view.context, data?.isAnonymous == true)
        }
    }

    private fun setupGiftUserVisibility(
        gift: Gift,
        membershipType: List<MembershipType>,
        context: Context
    ) {
        when {
            // Requires isAnonymous to be explicitly false; a null isAnonymous with Public
            // visibility matches neither branch, leaving the name, username and avatar views as
            // the layout set them, as does any visibility other than Public or Shadowed.
            gift.visibility == VisibilityStatus.Public.ordinal && gift.isAnonymous == false -> {
                when {
                    // Only premium or verified viewers see the real giver; for everyone else both
                    // remaining branches produce the same blurred result.
                    membershipType.isPremium() || membershipType.isVerified() -> {
                        gift.giverUser?.let { giver ->
                            profileName.text = giver.profileName ?: ""
                            if (giver.username.isNullOrEmpty().not()) {
                                username.text = "@${giver.username}"
                            }
                            // A missing giver id falls back to 0 for the avatar lookup.
                            val id = data?.giverUser?.id ?: 0
                            val userAvatar = context.getUserAvatar(id, data?.giverUser?.profileName)
                            Glide.with(context)
                                .load(giver.avatar)
                                .fallback(userAvatar)
                                .error(userAvatar)
                                .transform(
                                    CircleCrop(),
                                )
                                .into(avatar)
                        }
                    }
                    gift.isHidden == true -> applyBlurredProfile(context, gift.giverUser?.avatar)
                    else -> applyBlurredProfile(context, gift.giverUser?.avatar)
                }
            }

            gift.visibility == VisibilityStatus.Shadowed.ordinal || gift.isAnonymous == true -> {
                applyHiddenProfile(context, gift.isAnonymous == true)
            }
        }
    }

    /**
     * Glide applies the transformations in the order given, so the whole image is blurred first
     * and then cropped to a circle; the placeholder drawable is used unblurred when the URL is
     * null or fails to load.
     */
    private fun applyBlurredProfile(context: Context, avatarUrl: String?) {
        profileName.text = context.getString(R.string.unknown)
        username.text = context.getString(R.string.buy_premium_to_find_out)
        Glide.with(context)
            .load(avatarUrl)
            .fallback(fallbackPhotoDrawable)
            .error(fallbackPhotoDrawable)
            .transform(
                BlurTransformation(context, 0.05f, 0.8f, true),
                CircleCrop()
            )
            .into(avatar)
    }

    /**
     * Uses an empty name for the avatar lookup so the placeholder carries nothing from the giver's
     * profile name.
     */
    private fun applyHiddenProfile(context: Context, isAnonymous: Boolean) {
        profileName.text = context.getString(R.string.hidden)
        username.text = if (isAnonymous) {
            context.getString(R.string.gift_was_sent_anonymously)
        } else {
            context.getString(R.string.user_hide_the_sender)
        }
        val id = data?.giverUser?.id ?: 0
        val userAvatar = context.getUserAvatar(id, "")
        avatar.setImageDrawable(userAvatar)
    }

    /**
     * Values other than Public and Shadowed leave the current icon unchanged.
     */
    private fun updateVisibilityUI(visibility: Int?) {
        when (visibility) {
            VisibilityStatus.Public.ordinal -> hideIcon.setImageDrawable(hideDrawable)
            VisibilityStatus.Shadowed.ordinal -> hideIcon.setImageDrawable(hideOffDrawable)
        }
    }

    /**
     * The username branch and the profileName/avatar branch apply the same three gates in the same
     * order, and the first one that matches wins. For example, with isSelf false, a list that is
     * neither premium nor verified, and Public visibility, the buy-premium screen opens. With
     * Shadowed visibility every gate fails and the click does nothing.
     */
    override fun onClick(view: View?) {
        data?.let { gift ->
            when (view?.id) {
                hideIcon.id -> toggleVisibility(gift)
                close.id -> callback.close(gift.status, gift.id)
                hideOneGift.id -> checkedGift()
                username.id -> {
                    // Upsell gate for viewers of someone else's gift; it is skipped for shadowed
                    // gifts so those never prompt a purchase.
                    if (!membershipType.isPremium() && isSelf == false && gift.visibility != VisibilityStatus.Shadowed.ordinal && !membershipType.isVerified()) {
                        callback.openBuyPremium()
                        return
                    }
                    // The owner can open the giver's profile for any gift that is neither
                    // anonymous nor shadowed, whether or not isHidden is set.
                    if (isSelf == true && gift.isAnonymous == false && gift.visibility != VisibilityStatus.Shadowed.ordinal) {
                        callback.openProfile(gift.giverUser?.id)
                        return
                    }
                    // Other viewers reach this gate only when the membership list is premium or
                    // verified, and the gift must also be explicitly not hidden.
                    if (isSelf == false && gift.isHidden == false && gift.isAnonymous == false && gift.visibility != VisibilityStatus.Shadowed.ordinal) {
                        callback.openProfile(gift.giverUser?.id)
                        return
                    }
                }
                profileName.id, avatar.id -> {
                    if (!membershipType.isPremium() && isSelf == false && gift.visibility != VisibilityStatus.Shadowed.ordinal && !membershipType.isVerified()) {
                        callback.openBuyPremium()
                        return
                    }
                    if (isSelf == true && gift.isAnonymous == false && gift.visibility != VisibilityStatus.Shadowed.ordinal) {
                        callback.openProfile(gift.giverUser?.id)
                        return
                    }
                    if (isSelf == false && gift.isHidden == false && gift.isAnonymous == false && gift.visibility != VisibilityStatus.Shadowed.ordinal) {
                        callback.openProfile(gift.giverUser?.id)
                    }
                }
            }
        }
    }

    /**
     * Mutates the shared Gift in place. Public and Shadowed swap, Hidden becomes Public, and any
     * other value, including null, becomes Undefined. The icon is then refreshed and the callback
     * receives the new value.
     */
    private fun toggleVisibility(gift: Gift) {
        gift.visibility = when (gift.visibility) {
            VisibilityStatus.Public.ordinal -> VisibilityStatus.Shadowed.ordinal
            VisibilityStatus.Shadowed.ordinal -> VisibilityStatus.Public.ordinal
            VisibilityStatus.Hidden.ordinal -> VisibilityStatus.Public.ordinal
            else -> VisibilityStatus.Undefined.ordinal
        }
        updateVisibilityUI(gift.visibility)
        callback.onHideUser(gift.id, gift.visibility)
    }

    /**
     * Formats in the device's default time zone and locale, then puts the localized "at" word in
     * place of the single space. "dd.MM.yy HH:mm" becomes "dd.MM.yy at HH:mm". Parsing that yields
     * null, and any exception, give the literal "Invalid date".
     */
    private fun formatDateTime(inputDate: String, context: Context): String {
        return try {
            val outputFormat = SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }
            val date = DateParser().getDateTimeInMilliseconds(inputDate)
            date?.let {
                outputFormat.format(it).replace(" ", " ${context.getString(R.string.at)} ")
            } ?: "Invalid date"
        } catch (e: Exception) {
            "Invalid date"
        }
    }

    /**
     * Callback contract for the host; ids are passed through as nullable because Gift and its
     * giver may lack them.
     */
    interface GiftInfoCallBack {
        fun openProfile(userId: Int?)
        fun openBuyPremium()
        fun hideGiftCheckBox(giftId: Int?, isHidden: Boolean?)
        fun close(status: Int?, id: Int?)
        fun onHideUser(gifId: Int?, visibility: Int?)
    }
}
