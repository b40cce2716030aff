/*
 * Shows a text field over the same sticker grid as the drawer page. onViewCreated loads every
 * sticker once, through StickerKeyboardPageFragment.loadKeyboardStickers, into the stickers field.
 * Each text change filters that list in memory through matching and submits the result. When the
 * load finishes, it submits the matches for whatever was typed in the meantime.
 */
package org.thoughtcrime.securesms.keyboard.sticker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.StickerItem
import org.elvefen.sticker_store.repository.StickerRepository
import org.koin.android.ext.android.inject
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.stickers.StickerEventListener

/**
 * Searches the stickers of the saved packs by emoji or pack name. A pick goes to the nearest
 * [StickerEventListener] among the parent fragments and the activity, and closes the dialog.
 */
class StickerSearchDialogFragment : DialogFragment() {

  private val repository: StickerRepository by inject()
  private val profileRepository: ProfileRepository by inject()
  /**
   * The full list from the load; it stays empty until the load ends, so anything typed before then
   * matches nothing until that final submit.
   */
  private var stickers: List<Pair<StickerItem, Boolean>> = emptyList()
  private var adapter: StickerKeyboardAdapter? = null
  private var query: EditText? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val context = requireContext()
    val adapter = StickerKeyboardAdapter(GlideApp.with(this), TGSLoader.with(context)) { sticker, locked ->
      findListener<StickerEventListener>()?.onStickerSelected(sticker, locked)
      // Dismisses after handing on the pick, so one pick closes the search even when no listener
      // was found.
      dismiss()
    }
    val query = EditText(context).apply {
      setHint(R.string.sticker_search_hint)
      isSingleLine = true
      // Each change filters the list already in memory and makes no repository call.
      doAfterTextChanged { adapter.submit(matching(it.toString())) }
    }
    this.adapter = adapter
    this.query = query
    return LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(query)
      addView(StickerKeyboardPageFragment.stickerGrid(context, adapter), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    viewLifecycleOwner.lifecycleScope.launch {
      stickers = StickerKeyboardPageFragment.loadKeyboardStickers(repository, profileRepository)
      // Reads the field's current text, so a query typed while loading is applied as soon as the
      // stickers arrive.
      adapter?.submit(matching(query?.text?.toString().orEmpty()))
    }
  }

  override fun onStart() {
    super.onStart()
    // Sized in onStart, once the dialog window exists: full width and 60% of the screen height, so
    // a screen 2400 px tall gives 1440 px.
    dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.6f).toInt())
  }

  override fun onDestroyView() {
    adapter = null
    query = null
    super.onDestroyView()
  }

  /** Stickers whose emoji holds [text] or whose pack name does (any case); all for blank text. */
  private fun matching(text: String): List<Pair<StickerItem, Boolean>> {
    val q = text.trim()
    // Text that is blank or only spaces returns the whole list, since trimming "  " leaves it
    // empty.
    if (q.isEmpty()) return stickers
    // The emoji test is case-sensitive while the pack-name test ignores case, so "cat" matches a
    // pack named "Cats", and a sticker without an emoji can match only by its pack name.
    return stickers.filter { (sticker, _) ->
      sticker.emoji?.contains(q) == true || sticker.packName.contains(q, ignoreCase = true)
    }
  }

  companion object {
    @JvmStatic
    fun show(fragmentManager: FragmentManager) {
      StickerSearchDialogFragment().show(fragmentManager, null)
    }
  }
}
