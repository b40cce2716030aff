/*
 * Gathers extension and top-level helpers that the app's screens call for avatars, navigation,
 * sharing, error messages and saving media. Many helpers only build an Intent or bottom sheet from
 * their arguments and start it on the receiving Context, often swallowing exceptions so a failed
 * launch leaves the caller running. Saving a file runs saveMedia, then getContentType and
 * getMediaStoreContentUriForType, then createMediaUri (which uses getFileNameParts and, below
 * Android 10, getExternalPathForType), and then copies the bytes and, on Android 10 and later,
 * clears the pending flag. Shared state lives outside this code: the avatar color read from
 * SignalStore, and the credentials cleared before logOut wipes app data.
 */
package org.elvefen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.scale
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.window.layout.WindowMetricsCalculator

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.UnknownHostException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.contacts.avatars.GeneratedContactPhoto
import org.thoughtcrime.securesms.contacts.avatars.ResourceContactPhoto
import org.thoughtcrime.securesms.contacts.sync.ContactDiscovery
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragment
import org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragmentArgs
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.phonenumbers.PhoneNumberFormatter
import org.thoughtcrime.securesms.profiles.manage.ManageProfileActivity
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.stickers.StickerPackPreviewActivity
import org.thoughtcrime.securesms.util.CommunicationActions
import org.thoughtcrime.securesms.util.MediaUtil
import org.thoughtcrime.securesms.util.ServiceUtil
import org.thoughtcrime.securesms.util.StorageUtil
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog
import org.signal.core.util.StreamUtil
import org.signal.core.util.concurrent.SimpleTask

import org.elvefen.base.exceptions.BadRequestException
import org.elvefen.base.exceptions.CommentingBlockedException
import org.elvefen.base.exceptions.InternalServerErrorException
import org.elvefen.base.exceptions.MaximumNumberOfRequestsExceptions
import org.elvefen.base.exceptions.NetworkException
import org.elvefen.base.exceptions.NotFoundException
import org.elvefen.base.exceptions.ParseErrorException
import org.elvefen.base.exceptions.PermissionDeniedException
import org.elvefen.base.exceptions.ProfileNameLengthException
import org.elvefen.base.exceptions.ServiceUnavailableError
import org.elvefen.base.exceptions.TooManyRequestsException
import org.elvefen.base.exceptions.UnauthenticatedException
import org.elvefen.base.exceptions.UnknownErrorException
import org.elvefen.authv2.platform.AndroidCredentialSessionManager
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.billing.view.activities.GiftPremiumActivity
import org.elvefen.business.similarBusinessAccounts.SimilarBusinessAccountsActivity
import org.elvefen.business.views.BusinessActivity
import org.elvefen.content_base.state.ShareEvent
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.TargetAction
import org.elvefen.domain.model.getMediumUrl
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.events.share.ShareCompletionReceiver
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.guests.views.ActivitiesAndGuestsActivity
import org.elvefen.posts_v2.PostActivity
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.profile.view.activities.ShowQrActivity
import org.elvefen.profile.view.bottomsheets.BirthdayEditBottomSheet
import org.elvefen.profile.view.bottomsheets.ContactUsBottomSheet
import org.elvefen.profile.view.bottomsheets.GenderEditBottomSheet
import org.elvefen.profile.view.bottomsheets.GiftInfoBottomSheet
import org.elvefen.profile.view.bottomsheets.VerifiedAccountBottomSheet
import org.elvefen.reels.ReelsActivity
import org.elvefen.report.view.ComplaintBottomSheet
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.ErrorData
import org.elvefen.request.models.Gift
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.MyProfileData
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.StickerGiftData
import org.elvefen.requestv2.InsufficientBalanceException
import org.elvefen.requestv2.SubscriptionAlreadyExistsException
import org.elvefen.stories_v2.StoriesViewerActivity
import org.elvefen.stories_v2.StoryLaunchSource
import org.elvefen.targeting.statistics.StatisticsActivity
import org.elvefen.targeting.webviw.TargetingWebViewActivity
import org.elvefen.util.GuestBlurTransformation
import org.elvefen.utils.ContextUtils

// Splits a file name at its last dot into [base name, extension]; the extension is "" when absent.
private fun getFileNameParts(fileName: String): Array<String> {
    // Both slots are filled before the final cast, so the nullable array can be returned as
    // Array<String>.
    val arr = arrayOfNulls<String?>(2)
    // The lookahead matches only a dot followed by one or more non-dot characters up to the end,
    // so only the last dot splits. "archive.tar.gz" gives ["archive.tar", "gz"], "README" gives
    // ["README"], and "file." gives ["file."] because nothing follows its dot.
    val list = "\\.(?=[^\\.]+$)".toRegex().split(fileName, 0)
    val result = if (!list.isEmpty()) {
        // Walks back from the end to the last non-empty piece and keeps everything up to it,
        // dropping trailing empty pieces that Kotlin's split keeps.
        val listIterator = list.listIterator(list.size)
        while (listIterator.hasPrevious()) {
            if (listIterator.previous().length != 0) {
                val subList = list.take(listIterator.nextIndex() + 1)
                // Returns from the function at the first non-empty piece found from the end; a
                // missing second piece becomes "".
                return subList.toTypedArray().let { namePart ->
                    arr[0] = namePart[0]
                    if (namePart.size > 1) {
                        arr[1] = namePart[1]
                    } else arr[1] = ""
                    arr as Array<String>
                }
            }
        }
        // Reached only when every piece of the split is empty.
        emptyList<String>()
    } else emptyList()


    // Same packing as the early return, applied to the list left after trimming.
    return result.toTypedArray().let { namePart ->
        arr[0] = namePart[0]
        if (namePart.size > 1) {
            arr[1] = namePart[1]
        } else arr[1] = ""
        arr as Array<String>
    }
}


/**
 * Without a name, shows the generic outline icon in the UNKNOWN color. With a name, builds a
 * letter avatar in the color stored for this user id, so the same user keeps the same color across
 * calls.
 */
fun Context.getUserAvatar(userId: Int, name: String?): Drawable {
    return if (name.isNullOrEmpty()) {
        ResourceContactPhoto(
            R.drawable.ic_profile_outline_40,
            R.drawable.ic_profile_outline_20
        ).asDrawable(this, AvatarColor.UNKNOWN, false)
    } else {
        // The user id is turned into a string key for the settings store, and the stored value is
        // converted with AvatarColor.valueOf on the next line.
        val colorId = SignalStore.settings().getUserAvatarIfExist(userId.toString())
        val colorAvatar = AvatarColor.valueOf(colorId)
        GeneratedContactPhoto(
            name,
            R.drawable.ic_profile_outline_40,
            AndroidUtilities.newDp(this, 30F)
        ).asSmallDrawable(this, colorAvatar, false)
    }
}

/**
 * Shows a guest's avatar. It loads the remote picture through Glide when a URL exists, and
 * otherwise, or when loading fails, shows a generated letter avatar. applyBlurToLoaded blurs the
 * downloaded picture. applyBlurToGenerated only matters on the failure path, where the generated
 * avatar is sent through Glide with GuestBlurTransformation and a circle crop.
 */
@SuppressLint("CheckResult")
fun ImageView.loadGuestAvatar(
    guest: ActivitiesModel,
    userName: String,
    context: Context,
    applyBlurToGenerated: Boolean = true,
    applyBlurToLoaded: Boolean = false
) {
    try {
        val user = guest.user
        // Prefers the URL of the small avatar; an empty or missing one falls back to user.avatar.
        val avatarUrl = guest.user?.avatars?.small?.url.takeIf { !it.isNullOrEmpty() }
            ?: user?.avatar
        // Guests who are not unlocked get "." instead of their name, so the generated avatar shows
        // no initials from it.
        val nameForAvatar = if (guest.isUnlocked) userName else "."

        // A new random color is picked on every call, so a generated avatar can change color each
        // time the view is bound.
        val randomAvatarColor = AvatarColor.random()

        val generatedAvatarDrawable = GeneratedContactPhoto(
            nameForAvatar,
            R.drawable.ic_fluent_circle_12_regular,
            AndroidUtilities.dp(30F)
        ).asSmallDrawable(
            this.context,
            randomAvatarColor,
            true
        )

        if (!avatarUrl.isNullOrEmpty()) {
            // Blur runs before the circle crop, so the crop is applied to the blurred image.
            val transformation =
                if (applyBlurToLoaded) {
                    MultiTransformation(
                        GuestBlurTransformation(context, 3F),
                        CircleCrop()
                    )
                } else {
                    CircleCrop()
                }
            // Cancels any earlier request on this view so that a slower previous load cannot
            // overwrite the new image.
            Glide.with(context).clear(this)

            // The signature becomes part of the cache key, so the blurred and clear versions of
            // the same URL are cached apart and neither is served in place of the other.
            val signature =
                ObjectKey(if (applyBlurToLoaded) "blurred" else "clear")
            // The picture is downsampled to fit within 200 by 200 pixels before the
            // transformation, and both source and result are kept in the disk cache (ALL).
            Glide.with(context)
                .load(avatarUrl)
                .dontAnimate()
                .signature(signature)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .override(200, 200)
                .transform(transformation)
                .listener(object : RequestListener<Drawable> {
                    // On failure the generated avatar is shown instead. Returning true tells Glide
                    // the failure is handled, so Glide does not run its own error handling on the
                    // target.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        try {
                            if (applyBlurToGenerated) {
                                // The new Glide request is posted to the view's queue instead of
                                // being started inside the failing request's callback.
                                this@loadGuestAvatar.post {
                                Glide.with(context)
                                    .load(generatedAvatarDrawable)
                                    .transform(
                                        MultiTransformation(
                                            GuestBlurTransformation(context, 0F),
                                            CircleCrop()
                                        )
                                    )
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                                    .into(this@loadGuestAvatar)
                                }
                            } else {
                                this@loadGuestAvatar.setImageDrawable(generatedAvatarDrawable)
                            }
                        } catch (e: Exception) {
                            // If starting the blurred request throws, the plain generated drawable
                            // is shown.
                            this@loadGuestAvatar.setImageDrawable(generatedAvatarDrawable)
                        }
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the loaded drawable into the view as
                        // usual.
                        return false
                    }
                })
                .into(this)
        } else {
            // With no URL the generated avatar is shown without blur, whatever
            // applyBlurToGenerated says. The pending request is cleared first so it cannot replace
            // the avatar later.
            Glide.with(context).clear(this)
            this.setImageDrawable(generatedAvatarDrawable)
        }
    } catch (e: Exception) {
        // If anything above throws, a new generated avatar built from userName with another random
        // color is set; if that also throws, the view is left as it was.
        try {
            setImageDrawable(
                GeneratedContactPhoto(
                    userName,
                    R.drawable.ic_fluent_circle_12_regular,
                    AndroidUtilities.dp(30F)
                ).asSmallDrawable(
                    this.context,
                    AvatarColor.random(),
                    true
                )
            )
        } catch (e2: Exception) {

        }
    }
}

/**
 * A null list and a list without BUSINESS both give false; comparing with true turns the nullable
 * result of this?.any into a plain Boolean.
 */
fun List<MembershipType>?.isBusiness(): Boolean {
    return this?.any { it == MembershipType.BUSINESS } == true
}

// Deterministic Fisher-Yates shuffle of the characters for the given seed.
fun String.shuffleLetters(seed: Int = 0): String {
    try {
        // Strings of zero or one character are returned unchanged.
        if (this.isEmpty() || this.length <= 1) {
            return this
        }
        val chars = this.toCharArray()
        // java.util.Random with a fixed seed yields the same sequence every time, so the same
        // string and seed always give the same shuffle.
        val random = Random(seed.toLong())
        for (i in chars.size - 1 downTo 1) {
            // j is drawn from 0 to i inclusive, so a character may stay where it is.
            val j = random.nextInt(i + 1)
            val tmp = chars[i]
            chars[i] = chars[j]
            chars[j] = tmp
        }
        return String(chars)
    } catch (e: Exception) {
        return this
    }
}

/**
 * Same null-tolerant check as isBusiness, for PREMIUM.
 */
fun List<MembershipType>?.isPremium(): Boolean {
    return this?.any { it == MembershipType.PREMIUM } == true
}

/**
 * Same null-tolerant check as isBusiness, for VERIFIED.
 */
fun List<MembershipType>?.isVerified(): Boolean {
    return this?.any { it == MembershipType.VERIFIED } == true
}


/**
 * Maps a numeric billing result code to its user-facing text. For example, 7 gives
 * billing_item_already_owned and 0 gives billing_ok. Any code not listed, such as 9, gets
 * billing_payment_delay.
 */
fun Context.getPaymentErrorText(error: Int): String {
    val resId = when (error) {
        1 -> R.string.billing_user_canceled;
        -1 -> R.string.billing_service_disconnected;
        2 -> R.string.billing_service_unavailable;
        3 -> R.string.billing_billing_unavailable;
        4 -> R.string.billing_item_unavailable;
        5 -> R.string.billing_developer_error;
        6 -> R.string.billing_error;
        7 -> R.string.billing_item_already_owned;
        8 -> R.string.billing_item_not_owned;
        -2 -> R.string.billing_feature_not_supported;
        -3 -> R.string.billing_service_timeout;
        12 -> R.string.billing_network_error;
        0 -> R.string.billing_ok;
        else -> R.string.billing_payment_delay
    }
    return getString(resId)
}
fun formatDateToString(date: ZonedDateTime): String {
    // The microseconds and the trailing 'Z' are fixed in the pattern. The 'Z' is a quoted literal,
    // so the zone of date is not converted, and the output shows the date's own wall-clock fields
    // followed by Z.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
    return date.format(formatter)
}

/**
 * Asks for confirmation before logging out. On a FragmentActivity, the stored credentials are
 * cleared in a coroutine bound to its lifecycleScope before logOut runs. Any other Context goes
 * straight to logOut without clearing them.
 */
fun Context.logOutWithConfirm() {
    MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.preferences__log_out))
        .setMessage(getString(R.string.preferences_logout_desc))
        .setPositiveButton(this.getString(R.string.yes)) { dialog, _ ->
            dialog.dismiss()
            if (this is FragmentActivity) {
                this.lifecycleScope.launch { confirmLogOut(this@logOutWithConfirm) }
            } else {
                logOut()
            }
        }
        .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.dismiss() }
        .show()
}
/** Clears the stored sign-in credentials, then logs out; logs out even when clearing fails. */
private suspend fun confirmLogOut(activity: FragmentActivity) {
    try {
        AndroidCredentialSessionManager.clearAfterLogout(activity)
    } finally {
        logOut()
    }
}

/**
 * clearApplicationUserData erases all of the app's local data, and the system then stops the app
 * process. Code after this call should not expect to keep running.
 */
fun logOut() {
    ServiceUtil.getActivityManager(ApplicationDependencies.getApplication()).clearApplicationUserData()
}

fun Context.openPremiumActivity(
    source: Int,
    myGifts: Int = 0,
    theme: Boolean = false,
    productType: String? = null
) {
    startActivity(BuyPremiumActivity.newIntent(this, source, myGifts, theme, productType))
}

fun Context.sendEmail(emailAddress: String, emailSubject: String, emailBody: String) {
    // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; recipient, subject
    // and body go in as extras.
    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:")
        putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        putExtra(Intent.EXTRA_TEXT, emailBody)
    }
    try {
        // If no app can handle the intent, the exception is swallowed and nothing appears.
        this.startActivity(emailIntent)
    } catch (e: Exception) {}
}

/**
 * Opens a chat with the user identified by uuid and pre-fills the draft with the product link from
 * generatePostWithProductUrl.
 */
fun Context.orderProduct(
    postId: Long,
    uuid: UUID,

    ) {

    val recipientId = RecipientId.fromSidOrE164(uuid.toString())
    val predefinedMessageText = generatePostWithProductUrl(postId)
    startActivity(ConversationIntents.createBuilder(this, recipientId, -1L).apply {
        // Every share field except the draft text is set to null, and the share timestamp is set
        // to the current time.
        withDataUri(null)
        withDataType(null)
        withMedia(null)
        withDraftText(predefinedMessageText)
        withStickerLocator(null)
        asBorderless(false)
        withShareDataTimestamp(System.currentTimeMillis())
    }.build())
}
/**
 * Builds share-profile arguments and opens the multiselect forward bottom sheet on fragmentManager
 * from the callback; the Context receiver itself is not used.
 */
fun Context.forwardProfile(fragmentManager: FragmentManager,shareProfleId: String , user_name : String , first_Name : String, avatar : String){
    MultiselectForwardFragmentArgs.createShareProfile(shareProfleId,user_name,first_Name,avatar){
        MultiselectForwardFragment.showBottomSheet(fragmentManager,it)
    }
}
/**
 * Forwards a post, using its first media item as the preview. Images use the medium URL and other
 * media use the thumbnail. A post without media sends an empty image string and media_type 0.
 */
fun Context.forwardPost(fragmentManager: FragmentManager,post: Post,shareContentId : String) {
    val firstMedia = post.medias?.firstOrNull()
    MultiselectForwardFragmentArgs.createShareContent(
        contentId = post.id,
        shareId = shareContentId,
        albumname = post.userName(),
        profile_pic = post.user?.avatar,
        image = firstMedia?.let { media ->
            if (media.isImage()) media.getMediumUrl() else media.getThumbnailUrl()
        }.orEmpty(),
        media_type = firstMedia?.type ?: 0
    ) {
        MultiselectForwardFragment.showBottomSheet(
            fragmentManager,
            it
        )
    }
}

/**
 * Handles each kind of ShareEvent: forward inside the app, external share through a chooser, copy
 * link, or the QR screen.
 */
fun Context.handleShareEvent(event: ShareEvent, fragmentManager: FragmentManager){
    when (event) {
        is ShareEvent.Forward -> {
            forwardPost(fragmentManager, event.post,event.shareId)
        }
        is ShareEvent.External -> {
            val shareIntent =
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, event.url)
                }
            // The chooser comes from ShareCompletionReceiver.chooser, which gets the post id along
            // with the plain-text share intent.
            startActivity(ShareCompletionReceiver.chooser(this, shareIntent, event.postId))
        }
        is ShareEvent.CopyLink -> {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Post link", event.url)
            clipboard.setPrimaryClip(clip)
            // From Android 13 the system shows its own notice when the clipboard changes, so the
            // toast is shown only on older versions and the user does not see two notices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(this, R.string.copy_link_success, Toast.LENGTH_SHORT).show()
            }
        }
        is ShareEvent.Qr -> {
            showQr(event.url)
        }
    }
}

fun Context.openGenderEditBottomSheet(
    manager: FragmentManager,
    requestKey: String,
    gender: Int = 0
) {
    // Both edit sheets are shown under the tag "BOTTOM" and get requestKey along with the current
    // value.
    val bottomSheet = GenderEditBottomSheet.create(requestKey, gender)
    bottomSheet.show(manager, "BOTTOM")
}

fun Context.openBirthdayEditBottomSheet(
    manager: FragmentManager,
    requestKey: String,
    birthday: Long = 0L
) {
    val bottomSheet =
        BirthdayEditBottomSheet.create(requestKey = requestKey, birthdayDate = birthday)
    bottomSheet.show(manager, "BOTTOM")
}

fun Context.openSimilarBusinessAccounts(categoryId: Int?, categoryName: String?) {
    startActivity(SimilarBusinessAccountsActivity.newIntent(this, categoryId, categoryName))

}

fun Context.openGuestsScreen(activityType: String? = null) {
    startActivity(ActivitiesAndGuestsActivity.newIntent(this, activityType))
}

fun Context.openGiftPremiumActivity(
    userUUID: String?,
    profileData: ProfileData?,
    stickerStore: Boolean? = null,
    stickerGiftData: StickerGiftData? = null,
    giftSource: String? = null
) {
    // Each argument travels as an Intent extra under a fixed string key; null arguments are still
    // put under their keys.
    val intent = Intent(this, GiftPremiumActivity::class.java)
    intent.putExtra("user_uuid", userUUID)
    intent.putExtra("profile_data", profileData)
    intent.putExtra("from_sticker_store", stickerStore)
    intent.putExtra("sticker_gift", stickerGiftData)
    intent.putExtra("gift_source", giftSource)
    startActivity(intent)
}

fun Context.callPhone(phone: String?) {
    try {
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call and so
        // needs no call permission. Launch failures are ignored.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + phone)
        startActivity(intent)
    } catch (e: Exception) {

    }
}

/**
 * Hands the URL to whichever app handles ACTION_VIEW for it; a URL that cannot be parsed or
 * launched is dropped without notice.
 */
fun Context.openUrlOnBrowser(url: String?) {
    try {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        this.startActivity(intent)
    } catch (ignored: Exception) {}
}

/**
 * Opens the URL in the app's own TargetingWebViewActivity instead of an outside app; failures are
 * ignored.
 */
fun Context.openUrlOnWebView(url: String?) {
    try {
        this.startActivity(TargetingWebViewActivity.newInstance(this, url))
    } catch (ignored: Exception) {
    }
}

/**
 * Regroups the eight digits after the leading 993 and adds a plus sign: "99312345678" becomes
 * "+993 12 345678". The pattern is not anchored, so a match inside longer text is rewritten in
 * place. Text with no match comes back as "+" followed by the original.
 */
fun Context.regexpForPhone(phone: String): String {
    val pattern = "993(\\d{2})(\\d{3})(\\d{3})"
    return "+" + pattern.toRegex().replace(phone, "993 $1 $2$3")
}

/**
 * Returns a share of the current window height in pixels. percentage is clamped to 0..1, so 0.8 of
 * a 2000-pixel window gives 1600 and 1.5 gives the full 2000.
 */
fun Activity.getHeightForBottomSheet(percentage: Float): Int {
    val height = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // API 30 (Android 11) and above
        WindowMetricsCalculator.getOrCreate()
            .computeCurrentWindowMetrics(this)
            .bounds
            .height()
    } else {
        // Below API 30: Use DisplayMetrics and Display.getMetrics
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.heightPixels
    }
    val safePercentage = percentage.coerceIn(0f, 1f)
    return (height * safePercentage).toInt()
}

fun Context.showCommentComplaintView(fragmentManager: FragmentManager, id: Long) {
    // The sheet gets an empty Bundle and the comment id. It is shown under its own tag, which is
    // null until a fragment has been added.
    val sheet = ComplaintBottomSheet.create(Bundle(), 2, commentId = id)
    sheet.show(fragmentManager, sheet.tag)
}

/**
 * Checks the MediaStore images for a display name that starts with imageName. LIKE with a trailing
 * % is a prefix match, so "photo" also matches "photo_2.jpg", and a % or _ inside imageName also
 * acts as a wildcard. A null cursor counts as not found.
 */
fun Context.isImageExistsInMediaPictures(imageName: String): Boolean {
    val projection = arrayOf(
        MediaStore.Images.Media.DISPLAY_NAME,
    )
    val selection = MediaStore.Images.Media.DISPLAY_NAME + " like ?"
    val selectionArgs = arrayOf("$imageName%")

    // From Android 10 the primary external volume is named explicitly; older versions use
    // EXTERNAL_CONTENT_URI.
    val queryUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    var final = false
    contentResolver.query(
        queryUri,
        projection,
        selection,
        selectionArgs,
        null
    )?.apply {
        // Only the row count is needed, so the cursor is closed right after reading it.
        final = count > 0
        close()
    }
    return final
}


/**
 * Same prefix lookup as isImageExistsInMediaPictures, run against the video collection.
 */
fun Context.isVideoExistsInMediaVideos(videoName: String): Boolean {
    val projection = arrayOf(
        MediaStore.Video.Media.DISPLAY_NAME,
    )
    val selection = MediaStore.Video.Media.DISPLAY_NAME + " like ?"
    val selectionArgs = arrayOf("$videoName%")

    val queryUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }

    var final = false
    contentResolver.query(
        queryUri,
        projection,
        selection,
        selectionArgs,
        null
    )?.apply {
        final = count > 0
        close()
    }
    return final
}

fun getExtensionFromMimeType(mimeType: String): String? {
   // Returns null when the MIME type has no known extension.
   return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
}

/**
 * Copies the file at photoPath into the shared media collection that matches its MIME type, named
 * fileNameRaw plus the extension taken from that type. A missing file throws
 * FileNotFoundException. A MIME type with no known extension returns null before anything is
 * written.
 */
fun Context.saveMedia(fileNameRaw: String, photoPath: String): String? {
    val photoFile = File(photoPath).takeIf { it.exists() } ?: throw FileNotFoundException("Файл не найден по указанному пути: $photoPath")
    // getContentType guesses the type from the file's extension and MediaUtil then corrects it;
    // the !! on the next line throws when no type was found.
    val contentType = MediaUtil.getCorrectedMimeType(getContentType(photoFile))
    val extension = getExtensionFromMimeType(contentType!!) ?: return null
    // The extension comes from the MIME type, not from the source path, so "clip" with video/mp4
    // becomes "clip.mp4".
    val fileName = "$fileNameRaw.$extension"
    val mediaUri = createMediaUri(
        fileName = fileName,
        contentType = contentType,
        outputUri = getMediaStoreContentUriForType(contentType),
    )

    val updateValues = ContentValues()
    return photoFile.inputStream().use { inputStream ->
        if (mediaUri.outputUri.scheme == "file") {
            // A file: collection means createMediaUri built a plain file path, which it does only
            // below Android 10. The bytes are written straight to disk, and the media scanner is
            // then told about the file so other apps can see it.
            FileOutputStream(mediaUri.mediaUri.path).use { outputStream ->
                StreamUtil.copy(inputStream, outputStream)
                MediaScannerConnection.scanFile(
                    this,
                    arrayOf(mediaUri.mediaUri.path),
                    arrayOf(contentType),
                    null,
                )
            }
        } else {
            // Content URIs are written through the resolver, and the copied byte count is recorded
            // as SIZE when it is above zero. If openOutputStream returns null, nothing is copied,
            // but the update below still runs.
            contentResolver.openOutputStream(mediaUri.mediaUri, "w")?.use { outputStream ->
                StreamUtil.copy(inputStream, outputStream).also {
                    if (it > 0L) {
                        updateValues.put(MediaStore.MediaColumns.SIZE, it)
                    }
                }
            }
        }

        // On Android 10 and later the row was inserted with IS_PENDING set to 1; setting it to 0
        // publishes the finished file to other apps.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            updateValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        }

        // The update runs only when there is something to write; on Android 9 with a file: path
        // neither value is set.
        if (updateValues.size() > 0) {
            contentResolver.update(mediaUri.mediaUri, updateValues, null, null)
        }

        // The result is the last path segment of the collection URI (outputUri), not of the newly
        // inserted item.
        mediaUri.outputUri.lastPathSegment
    }
}

/**
 * Guesses the MIME type from the file's extension, lower-cased before lookup; a missing or unknown
 * extension gives null.
 */
fun getContentType(file: File): String? {
    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toString())
    return fileExtension?.let {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase())
    }
}

/**
 * Chooses the MIME type to record and creates the target for a new media item. It returns the
 * collection actually used together with the new item's URI. IOException is thrown for hidden
 * names and for a missing base directory.
 */
@Throws(IOException::class)
fun Context.createMediaUri(
    fileName: String,
    contentType: String,
    outputUri: Uri
): CreateMediaUriResult {
    val fileNameNew = getFileNameParts(fileName)
    // Takes the MIME type from fileName's extension. When that is octet-stream but the caller's
    // contentType is an image, video or audio type, the caller's type is used.
    var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileNameNew[1])
    if (MediaUtil.isOctetStream(type) && MediaUtil.isImageVideoOrAudioType(contentType)) {
        type = contentType
    }
    if (MediaUtil.isOctetStream(type)) {
        type = if (outputUri == StorageUtil.getAudioUri()) {
            "audio/*"
        } else if (outputUri == StorageUtil.getVideoUri()) {
            "video/*"
        } else if (outputUri == StorageUtil.getImageUri()) {
            "image/*"
        } else {
            type
        }
    }
    val mediaValues = ContentValues()
    mediaValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
    mediaValues.put(MediaStore.MediaColumns.MIME_TYPE, type)
    // MediaStore date columns hold seconds, hence the conversion from milliseconds.
    mediaValues.put(
        MediaStore.MediaColumns.DATE_ADDED,
        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
    )
    mediaValues.put(
        MediaStore.MediaColumns.DATE_MODIFIED,
        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
    )
    var mediaUri: Uri?
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        mediaValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        mediaValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
    } else {
        // Below Android 10, a file: collection needs no MediaStore row. The target file is built
        // inside that directory and returned directly. A name starting with a dot would be hidden,
        // so it is rejected with IOException.
        if (outputUri.scheme == "file") {
            val mediaFile = File(File(outputUri.path.toString()), "${fileNameNew[0]}.${fileNameNew[1]}")
            if (mediaFile.isHidden) {
                throw IOException("Specified name would not be visible")
            }
            mediaUri = Uri.fromFile(mediaFile)
            return CreateMediaUriResult(outputUri, mediaUri)
        } else {
            // Otherwise the absolute path in the public directory for the type is stored in DATA.
            // getExternalPathForType returns null only when it can neither find nor create that
            // directory.
            val basePath = getExternalPathForType(contentType)
            if (basePath == null) {
                val error = String.format(
                    Locale.US,
                    "Path for type: %s was not available",
                    contentType
                )
                throw IOException(error)
            }
            val path = String.format("%s/%s", basePath, fileName)
            mediaValues.put(MediaStore.MediaColumns.DATA, path)
        }
    }
    try {
        // The !! turns a null insert result into a NullPointerException, which the catch below
        // rethrows.
        mediaUri = contentResolver.insert(outputUri, mediaValues)!!
        return CreateMediaUriResult(outputUri, mediaUri)
    } catch (e: RuntimeException) {
        // On an IllegalArgumentException, thrown directly or wrapped as the cause, the same values
        // are inserted into the downloads collection, which is then returned as outputUri. Any
        // other RuntimeException propagates.
        if (e is IllegalArgumentException ||
            e.cause is IllegalArgumentException
        ) {
            val downloadUri = StorageUtil.getDownloadUri()
            mediaUri = contentResolver.insert(StorageUtil.getDownloadUri(), mediaValues)!!
            return CreateMediaUriResult(downloadUri, mediaUri)
        } else {
            throw e
        }
    }
}

/**
 * Runs a post's target action. It opens the author's profile (or the user's own profile when the
 * post is self), calls a phone number, or opens a promotion URL. Other actions, and a missing
 * target, do nothing.
 */
fun Context.openTargetByType(post : Post ,manager : FragmentManager){
    when(post.target?.action){
        TargetAction.OPEN_PROFILE ->{
            if (!post.isSelf){
                this.openProfile(post.user?.numericId,post.user?.username)
            }else{
                this.openProfile(isSelf = true)
            }
        }
        TargetAction.CALL_MOBILE  ->{
            // Blank numbers are dropped and a "+" is prefixed. Several numbers open a
            // ContactUsBottomSheet to pick from, a single number goes straight to the dialer, and
            // none does nothing.
            val list = post.target?.phoneNumbers.orEmpty().filter { it.isNotBlank() }

            if (list.size > 1){
                ContactUsBottomSheet.create(
                    list.map { phone -> Contacts("+$phone", null) },
                    post.userName()
                ).show(manager, "BOTTOM")
            }else if (list.size == 1){
                this.callPhone("+${list.single()}")
            }
        }
        TargetAction.APP_PROMOTION,TargetAction.PROMOTION_OF_GOODS_AND_SERVICES,TargetAction.EXTERNAL_URL  ->{
            // Links starting with either of the two fixed prefixes go to openUrlOnBrowser so the
            // system can route them. Any other value, including a null extraData, goes to
            // openUrlOnWebView.
            if (post.target?.extraData?.startsWith("exampleapp://app/") == true || post.target?.extraData?.startsWith("https://share.example/") == true){
                this.openUrlOnBrowser(post.target?.extraData)
            }else{
                this.openUrlOnWebView(post.target?.extraData)
            }
        }
        else  ->{

        }
    }
}

/**
 * Picks the public directory for the MIME type's top-level kind. Any other type passes null on,
 * and ensureExternalPath then uses Documents. The directory is created if it is missing.
 */
fun getExternalPathForType(contentType: String): String? {
    val directory =
        if (contentType.startsWith("video/")) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        } else if (contentType.startsWith("audio/")) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        } else if (contentType.startsWith("image/")) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else {
            null
        }
    return ensureExternalPath(directory)?.absolutePath
}

/**
 * A null path stands for Documents. The result is null when the directory neither exists nor can
 * be created.
 */
private fun ensureExternalPath(path: File?): File? {
    if (path == null) {
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        return if (documents.exists() || documents.mkdirs()) documents else null
    }
    return if ((path.exists() || path.mkdirs()) ) path else null
}

/**
 * Uses the same prefix rules as getExternalPathForType; anything that is not video, audio or image
 * goes to the downloads collection.
 */
fun getMediaStoreContentUriForType(contentType: String): Uri {
    return if (contentType.startsWith("video/")) {
        StorageUtil.getVideoUri()
    } else if (contentType.startsWith("audio/")) {
        StorageUtil.getAudioUri()
    } else if (contentType.startsWith("image/")) {
        StorageUtil.getImageUri()
    } else {
        StorageUtil.getDownloadUri()
    }
}

/**
 * Draws a watermark: the logo from assets, scaled to 40% of targetWidth, centered above the
 * username in white. The bitmap is sized to hold both, with 16 px padding on each side.
 */
fun createWatermarkBitmap(context: Context, username: String, targetWidth: Int = 350): Bitmap {
    val logoBitmap: Bitmap = try {
        context.assets.open("link.png").use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    } catch (e: IOException) {
        // A missing or unreadable asset is rethrown as an unchecked RuntimeException that carries
        // the cause.
        throw RuntimeException("Error loading logo from assets: link.png", e)
    }

    // With the default 350 the logo is 140 px wide. A 280×100 logo scales by 0.5 to 140×50,
    // keeping its aspect ratio.
    val logoTargetSize = (targetWidth * 0.40).toInt()
    val scaledLogo = if (logoBitmap.width != logoTargetSize) {
        val logoScale = logoTargetSize.toFloat() / logoBitmap.width
        val finalLogoWidth = logoTargetSize
        val finalLogoHeight = (logoBitmap.height * logoScale).toInt()
        // scale may return the same bitmap, so the source is recycled only when a new one was
        // made.
        logoBitmap.scale(finalLogoWidth, finalLogoHeight).also { scaled ->
            if (scaled != logoBitmap) {
                logoBitmap.recycle()
            }
        }
    } else {
        logoBitmap
    }

    val typeface = Typeface.createFromAsset(
        context.assets,
        "fonts/rmedium.ttf"
    )

    val textPaint = Paint().apply {
        color = android.graphics.Color.WHITE
        textSize = 32f // Размер по умолчанию
        isAntiAlias = true
        this.typeface = typeface
    }

    val textBounds = Rect()
    textPaint.getTextBounds(username, 0, username.length, textBounds)
    val horizontalPadding = 16
    // With the default width this leaves 350 − 32 = 318 px for the text.
    val availableWidth = targetWidth - horizontalPadding * 2

    if (textBounds.width() > availableWidth) {
        // Shrinks the text 1 px at a time from 32 until it fits or reaches 14 px. A name still too
        // wide at 14 px makes the bitmap wider than targetWidth.
        while (textBounds.width() > availableWidth && textPaint.textSize > 14f) {
            textPaint.textSize -= 1f
            textPaint.getTextBounds(username, 0, username.length, textBounds)
        }
        // Повторно вычисляем границы текста после, возможно, уменьшения шрифта
        textPaint.getTextBounds(username, 0, username.length, textBounds)
    }

    // A 140×50 logo with 200×30 text gives a 232×104 bitmap: the wider item plus 32 for width, and
    // both heights plus two 12 px gaps for height.
    val finalWatermarkWidth = maxOf(scaledLogo.width, textBounds.width()) + horizontalPadding * 2
    val finalWatermarkHeight = scaledLogo.height + textBounds.height() + 12 + 12

    val finalBitmap = Bitmap.createBitmap(finalWatermarkWidth, finalWatermarkHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(finalBitmap)
    val logoX = (finalWatermarkWidth - scaledLogo.width) / 2f
    val logoY = 0f
    canvas.drawBitmap(scaledLogo, logoX, logoY, null)
    val textX = (finalWatermarkWidth - textBounds.width()) / 2f
    // drawText's y is the text baseline; with those numbers it is 50 + 30 + 12 = 92, which leaves
    // 12 px below.
    val textY = scaledLogo.height + textBounds.height() + 12f
    canvas.drawText(username, textX, textY, textPaint)
    // scaledLogo differs from logoBitmap only when a scaled copy was made, and the original was
    // already recycled then. The returned bitmap is left for the caller to recycle.
    if (scaledLogo != logoBitmap) {
        scaledLogo.recycle()
    }

    return finalBitmap
}


/**
 * Writes the bitmap as a quality-90 JPEG named image_ plus the current millis and returns a URI
 * for it, or null on failure. Only the context argument is used, not the receiver.
 */
fun Context.saveBitmapToFile(context: Context, bitmap: Bitmap): Uri? {
    val fileName = "image_${System.currentTimeMillis()}.jpg"
    val contentValues = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
    }

    val resolver = context.contentResolver
    var fileUri: Uri? = null
    var outputStream: OutputStream? = null

    // On Android 10 and later the image is inserted into the shared Pictures collection through
    // RELATIVE_PATH and written through the resolver. An IOException deletes the half-created row
    // and makes the result null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
            fileUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
            if (fileUri != null) {
                outputStream = resolver.openOutputStream(fileUri)
                    ?: throw IOException("Output stream unavailable")
                outputStream?.let {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            fileUri?.let { resolver.delete(it, null, null) }
            fileUri = null
        } finally {
            outputStream?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    } else {
        // Older versions write into the app's own external Pictures directory. On Android 7 and
        // later a FileProvider URI is returned, and its authority, packageName plus
        // ".fileprovider", has to match a provider the app declares.
        val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val imageFile = File(picturesDir, fileName)
        try {
            outputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            outputStream.close()

            fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imageFile)
            } else {
                Uri.fromFile(imageFile)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return fileUri
}

fun <T> MutableLiveData<T>.notifyObserver() {
    // Reassigns the current value so that observers run again after the held object was changed in
    // place; as a setValue call it must run on the main thread.
    this.value = this.value
}

fun View.showSnackBar(text: String) {
    try {
        // Snackbar.make throws when it finds no suitable parent above the view; that and any other
        // exception just skip the message.
        Snackbar.make(this, text, Snackbar.LENGTH_LONG).show()
    } catch (ignored: Exception) {

    }
}

fun View.showError(error: ErrorData?) {
    // A null error shows nothing; otherwise the error's message is shown in a long Snackbar.
    if (error != null) {
        val text = error.message
        try {
            Snackbar.make(
                this,
                text.toString(),
                Snackbar.LENGTH_LONG
            ).show()
        } catch (ignored: Exception) {

        }
    }
}


/**
 * Shows a one-line Snackbar with a hide action, cutting longer text with an ellipsis. action runs
 * when the button is tapped.
 */
fun View.showInfo(text: Spannable, action: (() -> Unit)? = null) {
    try {

        Snackbar.make(
                this,
                text,
                Snackbar.LENGTH_LONG
            )
            .setAction(
                context.resources.getString(R.string.hide_snackbar)
            ) {
                action?.let { it() }
            }
            .setActionTextColor(context.resources.getColor(R.color.signal_colorPrimary))
            .apply {
                // Looks up the Material components' internal snackbar_text view; if it is missing,
                // the text keeps the default line settings.
                val textView =
                    view.findViewById<TextView>(
                        com.google.android.material.R.id.snackbar_text
                    )
                textView?.maxLines = 1
                textView?.ellipsize = android.text.TextUtils.TruncateAt.END
            }.show()
    } catch (ignored: Exception) {

    }
}

/**
 * Turns a known exception type into a localized message and shows it as a dialog or as a Snackbar.
 * The branches are tested in order and the first match wins; any type not listed shows
 * unknown_error.
 */
fun View.showError(error: Exception, isDialog: Boolean = false, onClose: (() -> Unit)? = null) {
    try {
        // Unknown-host, network and parse errors all show the same no-internet text.
        val text = when (error) {
            is InsufficientBalanceException -> resources.getString(R.string.insufficient_balance)
            is SubscriptionAlreadyExistsException -> resources.getString(R.string.subscription_already_exists)
            is UnknownHostException -> resources.getString(R.string.StorySlateView__no_internet_connection)
            is BadRequestException -> resources.getString(R.string.bad_request)
            is NotFoundException -> resources.getString(R.string.not_found)
            is PermissionDeniedException -> resources.getString(R.string.permission_denied)
            is InternalServerErrorException -> resources.getString(R.string.internal_server_error)
            is UnauthenticatedException -> resources.getString(R.string.unauthenticated)
            is UnknownErrorException -> resources.getString(R.string.unknown_error)
            is NetworkException -> resources.getString(R.string.StorySlateView__no_internet_connection)
            is ParseErrorException -> resources.getString(R.string.StorySlateView__no_internet_connection)
            is MaximumNumberOfRequestsExceptions -> resources.getString(R.string.maximum_number_of_request)
            is TooManyRequestsException -> resources.getString(R.string.too_much_request)
            is ProfileNameLengthException -> resources.getString(R.string.profile_name_length_error)
            is ServiceUnavailableError -> resources.getString(R.string.service_unavailable)
            is CommentingBlockedException -> resources.getString(R.string.comment_block)
            else -> resources.getString(R.string.unknown_error)
        }

        // onClose runs whenever the dialog is dismissed, by OK or any other way; the Snackbar path
        // never calls it.
        if (isDialog) {
            MaterialAlertDialogBuilder(this.context)
                .setTitle(R.string.error)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .setOnDismissListener {
                    onClose?.let { it() }
                }
                .show()
        } else {
            Snackbar.make(
                this,
                text,
                Snackbar.LENGTH_LONG
            ).show()
        }
    } catch (ignored: Exception) {

    }
}

/**
 * Android 7 and later use FROM_HTML_MODE_LEGACY, which parses like the one-argument form used on
 * older versions.
 */
fun fromHtml(text: String): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(text)
    }

/**
 * Shows a plain dialog with a fixed "OK" button that only dismisses it; any failure to show the
 * dialog is ignored.
 */
fun Context.showError(title: String, text: String) {
    try {
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton("OK"){
                dialog, which ->
                dialog.dismiss()
            }.show()
    } catch (e: Exception) {

    }
}
/**
 * Error dialog with Cancel and Support buttons. Support opens an email to the support address with
 * the user's own phone number in the body; if the number cannot be read, it stays empty.
 */
fun Context.showErrorBusiness(title: String, text: String) {
    var userPhoneNumber = ""
    try {
        userPhoneNumber = Recipient.self().requireE164()

    }catch (e: Exception){

    }
    try {
        // Button colors are set after show() because getButton returns null until the dialog has
        // been shown; any exception here is swallowed.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(getString(R.string.alert_dialog_button_cancel)
            ) { dialog, which ->
                dialog.dismiss()
            }
            .setNeutralButton(
                getString(R.string.alert_dialog_button_support)
            ) {
                    dialog, which ->
                dialog.dismiss()
                val subject = getString(R.string.billing_error_title)
                val body = "Phone: $userPhoneNumber" + "\n"
                sendEmail("support@app.example", subject, body)
            }
            .show()
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE))
            .setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.signal_text_primary
                )
            )
        (dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
            .setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.signal_colorPrimary
                )
            )
    } catch (e: Exception) {

    }
}


fun Context.openEditProfile(){
    val intent = ManageProfileActivity.getIntent(this)
    startActivity(intent)
}
/**
 * Shows the verified-account sheet for user; a null user shows nothing. The listener's onSent does
 * nothing.
 */
fun Context.showOfficialButtonSheep(manager : FragmentManager, user: ProfileData?, oder: MyProfileData?) {
    if (user == null) return
    VerifiedAccountBottomSheet.create(
        user,
        oder
    ).also {
        it.setListener(object : VerifiedAccountBottomSheet.BottomSheetListener {
            override fun onSent() {
            }
        })
    }.show(
        manager,
        "BOTTOM"
    )
}

fun Context.openPostActivity(source: ContentSource, origin: ContentOrigin = ContentOrigin.UNKNOWN) {
    startActivity(PostActivity.newIntent(this, source, origin))
}

fun Context.openReels(source: ContentSource, origin: ContentOrigin = ContentOrigin.UNKNOWN) {
    startActivity(ReelsActivity.newIntent(this, source, origin))
}

/**
 * options is passed on to startActivity, for example for transition animations; the default launch
 * source is the tray.
 */
fun Context.openStoriesViewer(
    source: StoryLaunchSource = StoryLaunchSource.FromTray(),
    options: Bundle? = null
) {
    startActivity(StoriesViewerActivity.newIntent(this, source), options)
}

/**
 * Opens a profile by id or username, or the user's own profile with isSelf. Every flag goes into
 * ProfileActivity's intent, with forawradedUUID passed right after username. Launch failures are
 * ignored.
 */
fun Context.openProfile(
    profileId: Int? = null,
    username: String? = null,
    isSelf: Boolean = false,
    fromActivityAndGuests: Boolean = true,
    isReels: Boolean = false,
    reelId: Long = 0,
    forwardedShareId: String? = null,
    forawradedUUID: String? = null
) {
    try {
        startActivity(
            ProfileActivity.newIntent(
                this,
                profileId,
                username,
                forawradedUUID,
                isSelf,
                fromActivityAndGuests,
                isReels,
                reelId,
                forwardedShareId
            )
        )
    } catch (ex: Exception) {
    }
}

/**
 * Builds the product link for a post; orderProduct uses it as the draft text.
 */
fun generatePostWithProductUrl(postId: Long) = "https://share.example/posts/$postId?type=product"


/**
 * Builds the public profile link with the username appended as given.
 */
fun generateProfileUrl(username: String) = "https://share.example/users/$username"

/**
 * Builds a mini-app link with the name appended as given.
 */
fun generateMiniAppUrl(miniAppName: String) = "https://share.example/mini-app/$miniAppName"

fun Context.showQr(url : String){
    startActivity(ShowQrActivity.newIntent(this,url))
}

fun Context.openStickersView(
    packId: String,
    packKey: String
) {
    startActivity(
        StickerPackPreviewActivity.getIntent(
            packId,
            packKey
        )
    )
}

/**
 * Opens a chat for a phone number. The number has to be possible for the device's default region;
 * the formatted value only serves as that check. A delayed progress dialog covers the background
 * lookup.
 */
fun Context.openChatByE164(activity: FragmentActivity,e164: String){

    val phoneNumberUtil = PhoneNumberUtil.getInstance()
    val formattedNumber = if (phoneNumberUtil.isPossibleNumber(e164, Locale.getDefault().country)) {
        val formatter = PhoneNumberFormatter.get(activity)
        formatter.format(e164)
    } else {
        null
    }

    if (formattedNumber == null) return

    val dialog = SimpleProgressDialog.showDelayed(activity, 500, 500)

    SimpleTask.run({
        var recipient: Recipient = Recipient.external(activity, e164)

        // A recipient that is not registered or has no service id is refreshed through contact
        // discovery and resolved again; an IOException keeps the first result.
        if (!recipient.isRegistered || !recipient.hasServiceId()) {
            try {
                ContactDiscovery.refresh(activity, recipient, false)
                recipient = Recipient.resolved(recipient.id)
            } catch (e: IOException) {
            }
        }
        recipient
    }) { result: Recipient? ->
        dialog.dismiss()

        // The callback dismisses the progress dialog and starts a conversation with whatever
        // recipient the task returned.
        if (result != null){
            CommunicationActions.startConversation(activity, result, null)
        }
    }

}

/**
 * Returns the share of the view's measured height that is visible, as a percentage: 300 visible px
 * of 600 gives 50.0. getLocalVisibleRect returns false when no part is visible, which gives 0.0.
 */
fun View.getVisibleHeightPercentage(): Double {
    val r = Rect()
    val isKeyboardShowing = getLocalVisibleRect(r)
    val heightDiff = r.height().toDouble()
    val screenHeight = measuredHeight
    return if (isKeyboardShowing) heightDiff / screenHeight * 100 else 0.0
}

fun Context.showKeyboard(contentView: View,editText: View) {
    // On Android 11 and later the insets controller of contentView is asked to show the IME; a
    // view without a controller shows nothing. Older versions ask InputMethodManager for editText,
    // which has to be focused for the request to take effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        contentView.windowInsetsController?.show(WindowInsets.Type.ime())
    } else {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun Context.openBuyBusiness(){
    startActivity(BusinessActivity.newIntent(this))
}

fun Context.openStatisticsActivity(campaignId : String){
    startActivity(StatisticsActivity.newInstance(this,campaignId))
}

fun Context.openGiftBottomSheet(
    fragmentManager: FragmentManager,
    gift_data: Gift?, membership_type: List<MembershipType>?, premium_active_days: Boolean
) {
    val bottomSheet = GiftInfoBottomSheet.Companion.instance(
        gift_data,
        membership_type,
        premium_active_days
    )
    // The gift sheet is shown under its own tag, which is null until a fragment has been added.
    bottomSheet.show(fragmentManager, bottomSheet.tag)
}
/**
 * Sets the membership badge as the end compound drawable and clears the start, top and bottom
 * drawables.
 */
fun Context.setUserRightBadgeView(
    view: TextView,
    membershipTypes: List<MembershipType>?
) {
    val endDr = with(ContextUtils) { getUserBadge(membershipTypes, 14) }
    view.setCompoundDrawablesWithIntrinsicBounds(null, null, endDr, null)
}

/**
 * Copies the text and always shows a toast, unlike the copy-link share, which skips it from
 * Android 13.
 */
fun Context.copyToClipboard(textToCopy: String) {

    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("Copied Text", textToCopy)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(this, getString(R.string.copied_successfully), Toast.LENGTH_SHORT).show()
}
