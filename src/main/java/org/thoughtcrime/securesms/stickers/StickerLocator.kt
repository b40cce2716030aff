package org.thoughtcrime.securesms.stickers

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Names one sticker: its pack (id and key), its id in the pack and its emoji (stands in for the missing host class). */
@Parcelize
data class StickerLocator(
  val packId: String,
  val packKey: String,
  val stickerId: Int,
  val emoji: String?
) : Parcelable
