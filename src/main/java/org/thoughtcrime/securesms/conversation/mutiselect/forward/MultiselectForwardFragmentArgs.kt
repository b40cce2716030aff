package org.thoughtcrime.securesms.conversation.mutiselect.forward

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.function.Consumer

/**
 * What the forward sheet ([MultiselectForwardFragment]) sends to the chats the user picks (stands
 * in for the missing host class): messages ([multiShareArgs]), a shared post ([shareContent]) or a
 * shared profile ([shareProfile]).
 */
@Parcelize
data class MultiselectForwardFragmentArgs @JvmOverloads constructor(
  val canSendToNonPush: Boolean,
  val multiShareArgs: List<MultiShareArgs> = emptyList(),
  val forceSelectionOnly: Boolean = false,
  val isForwarding: Boolean = false,
  val shareContent: ShareContent? = null,
  val shareProfile: ShareProfile? = null
) : Parcelable {

  /** A post to share: its id, the share id, its author's name and avatar, its preview image and media type. */
  @Parcelize
  data class ShareContent(
    val contentId: Long,
    val shareId: String,
    val authorName: String?,
    val authorAvatar: String?,
    val image: String,
    val mediaType: Int
  ) : Parcelable

  /** A profile to share. */
  @Parcelize
  data class ShareProfile(
    val profileId: String,
    val username: String,
    val firstName: String,
    val avatar: String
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
          isForwarding = true,
          shareContent = ShareContent(contentId, shareId, albumname, profile_pic, image, media_type)
        )
      )
    }

    @JvmStatic
    fun createShareProfile(shareProfileId: String, username: String, firstName: String, avatar: String, consumer: Consumer<MultiselectForwardFragmentArgs>) {
      consumer.accept(
        MultiselectForwardFragmentArgs(
          canSendToNonPush = false,
          isForwarding = true,
          shareProfile = ShareProfile(shareProfileId, username, firstName, avatar)
        )
      )
    }
  }
}

/** One message to forward: its text. */
@Parcelize
data class MultiShareArgs(val draftText: String?) : Parcelable
