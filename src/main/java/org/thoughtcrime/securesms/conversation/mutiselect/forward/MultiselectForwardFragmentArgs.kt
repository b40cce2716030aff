package org.thoughtcrime.securesms.conversation.mutiselect.forward

import android.os.Parcelable
import java.util.function.Consumer
import kotlinx.parcelize.Parcelize

/**
 * Arguments of the forward sheet. [shares] is what is sent to every picked chat; with
 * [forceSelectionOnly] nothing is sent and the picked recipients go back to the caller as a
 * fragment result instead.
 */
@Parcelize
data class MultiselectForwardFragmentArgs(
  val canSendToNonPush: Boolean,
  val shares: List<ShareItem>,
  val forceSelectionOnly: Boolean = false,
  val isForwarding: Boolean = false
) : Parcelable {

  /** A post of the social feed, or a profile, shared into a chat. */
  @Parcelize
  data class ShareItem(
    val contentId: Long?,
    val shareId: String,
    val authorName: String?,
    val authorAvatar: String?,
    val image: String?,
    val mediaType: Int
  ) : Parcelable

  companion object {
    @JvmStatic
    fun createShareContent(
      contentId: Long,
      shareId: String,
      albumname: String?,
      profile_pic: String?,
      image: String,
      media_type: Int,
      consumer: Consumer<MultiselectForwardFragmentArgs>
    ) {
      consumer.accept(
        MultiselectForwardFragmentArgs(
          canSendToNonPush = false,
          shares = listOf(ShareItem(contentId, shareId, albumname, profile_pic, image.ifEmpty { null }, media_type)),
          isForwarding = true
        )
      )
    }

    @JvmStatic
    fun createShareProfile(
      shareProfileId: String,
      userName: String,
      firstName: String,
      avatar: String,
      consumer: Consumer<MultiselectForwardFragmentArgs>
    ) {
      consumer.accept(
        MultiselectForwardFragmentArgs(
          canSendToNonPush = false,
          shares = listOf(ShareItem(null, shareProfileId, firstName.ifEmpty { userName }, avatar.ifEmpty { null }, null, 0)),
          isForwarding = true
        )
      )
    }
  }
}
