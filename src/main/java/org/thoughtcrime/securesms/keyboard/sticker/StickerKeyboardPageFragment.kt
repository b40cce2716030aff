/*
 * Builds the sticker drawer page in code, without a layout file. onCreateView makes a button bar
 * over a frame that holds the grid and an empty label, and keeps the adapter and label in fields.
 * onViewCreated then loads the stickers on the view's lifecycle scope and fills both, and
 * onDestroyView clears the fields. The companion's loader and grid builder are shared with
 * StickerSearchDialogFragment, and findListener carries picks and button taps up through the
 * parent fragments to the activity.
 */
package org.thoughtcrime.securesms.keyboard.sticker

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.comments.v2.adapter.view.CommentStickerView
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.StickerItem
import org.elvefen.sticker_store.repository.StickerRepository
import org.koin.android.ext.android.inject
import org.telegram.ui.Components.TGSLoader
import org.telegram.ui.Components.TGSRequestManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.mms.GlideRequests
import org.thoughtcrime.securesms.stickers.StickerEventListener
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * The sticker page of the media drawer: the stickers of the packs saved on the device, with a
 * search button and a button that opens the pack management. Picks go to the nearest
 * [StickerEventListener] among the parent fragments and the activity; stickers of premium packs
 * come marked locked unless the user's membership opens them.
 */
class StickerKeyboardPageFragment : Fragment() {

  /** Opens the sticker search. */
  interface Callback {
    fun openStickerSearch()
  }

  /**
   * Koin's inject is lazy, so both repositories are fetched on first use, inside the loading
   * coroutine.
   */
  private val repository: StickerRepository by inject()
  private val profileRepository: ProfileRepository by inject()

  /**
   * Set in onCreateView and cleared in onDestroyView; the coroutine reaches them with safe calls,
   * so a load that ends after the view is gone does nothing.
   */
  private var adapter: StickerKeyboardAdapter? = null
  private var empty: TextView? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val context = requireContext()
    // The listener is looked up at each tap rather than once here, so whatever parent is attached
    // at that moment gets the pick; if no listener is found, the tap is dropped.
    val adapter = StickerKeyboardAdapter(GlideApp.with(this), TGSLoader.with(context)) { sticker, locked ->
      findListener<StickerEventListener>()?.onStickerSelected(sticker, locked)
    }
    val list = stickerGrid(context, adapter)
    val empty = TextView(context).apply {
      setText(R.string.sticker_keyboard_empty)
      gravity = Gravity.CENTER
      isVisible = false
    }
    val bar = LinearLayout(context).apply {
      gravity = Gravity.END
      // Search goes to a Callback and pack management to a StickerEventListener, and each is
      // looked up separately, so they may be different objects in the chain.
      addView(iconButton(context, R.drawable.ic_search_24, R.string.sticker_search_hint) { findListener<Callback>()?.openStickerSearch() })
      addView(iconButton(context, R.drawable.ic_plus_20, R.string.add_stickerpack) { findListener<StickerEventListener>()?.onStickerManagementClicked() })
    }
    val body = FrameLayout(context).apply {
      addView(list)
      addView(empty)
    }
    this.adapter = adapter
    this.empty = empty
    return LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(bar)
      // A height of 0 with weight 1 gives the body all the height that the bar leaves.
      addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Tied to the view's lifecycle, so leaving the page cancels a load still in progress.
    viewLifecycleOwner.lifecycleScope.launch {
      val stickers = loadKeyboardStickers(repository, profileRepository)
      adapter?.submit(stickers)
      // The label shows only when the saved packs hold no sticker at all; the grid stays under it
      // in the frame.
      empty?.isVisible = stickers.isEmpty()
    }
  }

  /**
   * Dropping the fields lets the destroyed views be freed while the fragment itself lives on.
   */
  override fun onDestroyView() {
    adapter = null
    empty = null
    super.onDestroyView()
  }

  companion object {
    /** The stickers of the saved packs, each with whether its pack is locked for this user. */
    internal suspend fun loadKeyboardStickers(
      repository: StickerRepository,
      profileRepository: ProfileRepository
    ): List<Pair<StickerItem, Boolean>> {
      // Without a profile to be had, premium packs stay locked.
      val types = withContext(Dispatchers.IO) { profileRepository.getMyProfileWithDb() }?.membershipTypes
      // A sticker is locked only when its pack is premium and the user is neither premium nor
      // verified; for example, a premium pack comes unlocked for a verified user, and a free pack
      // is never locked.
      val unlocked = types.isPremium() || types.isVerified()
      // Stickers keep the order of the packs and, inside each pack, their own order.
      return repository.getLocalPacksWithStickers().flatMap { pack ->
        pack.stickers.map { it to (pack.pack.isPremium && !unlocked) }
      }
    }

    internal fun stickerGrid(context: Context, adapter: StickerKeyboardAdapter): RecyclerView {
      // The column count is the full display width divided by 124 dp, rounded down and at least 1.
      // At 3 px per dp, 124 dp is 372 px, so a 1080 px wide screen gives 2 columns.
      val columns = (context.resources.displayMetrics.widthPixels / ViewUtil.dpToPx(context, 124)).coerceAtLeast(1)
      return RecyclerView(context).apply {
        layoutManager = GridLayoutManager(context, columns)
        this.adapter = adapter
      }
    }

    /**
     * The transparent background removes the default button frame, and the description string
     * labels the icon for accessibility.
     */
    private fun iconButton(context: Context, icon: Int, description: Int, onClick: () -> Unit) =
      ImageButton(context).apply {
        setImageResource(icon)
        contentDescription = context.getString(description)
        setBackgroundResource(android.R.color.transparent)
        setOnClickListener { onClick() }
      }
  }
}

/** The nearest parent fragment, or else the activity, that is a [T]. */
internal inline fun <reified T> Fragment.findListener(): T? {
  // Walks up the parentFragment links and returns the first one that is a T. The activity is tried
  // only when none is, and the result is null when the activity is missing or is not a T.
  var parent = parentFragment
  while (parent != null) {
    if (parent is T) return parent
    parent = parent.parentFragment
  }
  return activity as? T
}

/** A grid of stickers; a tap gives the sticker and whether its pack is locked. */
internal class StickerKeyboardAdapter(
  private val glide: GlideRequests,
  private val tgs: TGSRequestManager,
  private val onPicked: (StickerItem, Boolean) -> Unit
) : RecyclerView.Adapter<StickerKeyboardAdapter.Holder>() {

  /**
   * Pairs of a sticker and its locked flag, replaced as a whole by submit.
   */
  private var items: List<Pair<StickerItem, Boolean>> = emptyList()

  fun submit(stickers: List<Pair<StickerItem, Boolean>>) {
    items = stickers
    // With no diff computed, every row is rebound.
    notifyDataSetChanged()
  }

  class Holder(val view: CommentStickerView) : RecyclerView.ViewHolder(view)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(CommentStickerView(parent.context))

  override fun getItemCount() = items.size

  override fun onBindViewHolder(holder: Holder, position: Int) {
    val (sticker, locked) = items[position]
    // Locked stickers are drawn at half opacity but stay tappable; the flag travels with the pick,
    // so the listener decides what a locked pick does.
    holder.view.alpha = if (locked) 0.5f else 1f
    holder.view.setSticker(glide, tgs, sticker)
    // A fresh click listener on each bind makes a recycled view report the sticker that now sits
    // at its position.
    holder.view.setOnClickListener { onPicked(sticker, locked) }
  }
}
