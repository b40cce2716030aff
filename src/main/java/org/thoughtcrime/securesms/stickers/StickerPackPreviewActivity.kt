/*
 * Shows the store's pack sheet for the intent's pack id and ties this activity's life to it: a
 * fragment lifecycle callback finishes the activity once the sheet goes away for good.
 */
package org.thoughtcrime.securesms.stickers

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.elvefen.sticker_store.StickerBottomSheet
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

/**
 * Shows one sticker pack (the store's pack sheet, looked up by the pack's name) over this activity,
 * which closes when the sheet does.
 */
class StickerPackPreviewActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Passing false watches only fragments added directly to supportFragmentManager, not their
    // child fragments.
    supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
      override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        // A rotation destroys and recreates the sheet, so finishing then would close the screen.
        if (f is StickerBottomSheet && !isChangingConfigurations) finish()
      }
    }, false)
    // After recreation the fragment manager restores the sheet itself; showing it again would
    // stack a second one.
    if (savedInstanceState == null) {
      StickerBottomSheet.create(intent.getStringExtra(EXTRA_PACK_ID)).show(supportFragmentManager, null)
    }
  }

  companion object {
    private const val EXTRA_PACK_ID = "pack_id"
    private const val EXTRA_PACK_KEY = "pack_key"

    @JvmStatic
    fun getIntent(packId: String, packKey: String): Intent =
      Intent(ApplicationDependencies.getApplication(), StickerPackPreviewActivity::class.java)
        .putExtra(EXTRA_PACK_ID, packId)
        .putExtra(EXTRA_PACK_KEY, packKey)
  }
}
