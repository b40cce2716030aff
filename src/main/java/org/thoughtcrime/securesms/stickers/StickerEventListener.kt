package org.thoughtcrime.securesms.stickers

import org.elvefen.request.models.StickerItem

/** Receives the sticker keyboard's events. */
interface StickerEventListener {
  /** [sticker] was picked; [isLockedPack] when its pack needs a membership the user doesn't have. */
  fun onStickerSelected(sticker: StickerItem, isLockedPack: Boolean)

  fun onStickerManagementClicked()
}
