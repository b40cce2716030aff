/*
 * Shows a full-height bottom-sheet dialog whose content is a Compose people-picker screen backed
 * by StoryPeoplePickerViewModel. The arguments written by newInstance choose the variant, the
 * source the view model is created with, the preselected ids and an optional analytics scope.
 * onViewCreated seeds the view model with the preselected ids and wires the screen callbacks to
 * the view model and to this sheet. Done posts the variant name and selected ids as a fragment
 * result under RESULT_KEY, then dismisses. Impression keys go into the saved state so the open
 * event check survives recreation.
 */
package org.elvefen.stories_v2.upload.audience

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.elvefen.domain.audience.model.AudienceSource
import org.elvefen.domain.stories.model.StoryAudienceScope
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.stories_v2.analytics.StoriesAnalytics
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.analytics.StoryImpressions
import org.elvefen.stories_v2.analytics.analyticsValue
import org.elvefen.stories_v2.upload.view.StoryComposeTheme
import org.elvefen.stories_v2.viewmodel.StoryPeoplePickerViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

/**
 * Story audience man sahifalari — to'liq ekranli `BottomSheetDialogFragment`
 * ichida **Jetpack Compose**.
 *
 * Bir fragment uchta variantni xizmat qiladi; ekran, ro'yxatni yuklash manbai va boshlang'ich
 * tanlov argumentlar orqali uzatiladi:
 *  - [PickerVariant.SELECTED] — "Include" ro'yxati;
 *  - [PickerVariant.EXCLUSIONS] — "Exclude" ro'yxati;
 *  - [PickerVariant.CLOSE_FRIENDS] — yaqin do'stlar ro'yxati.
 *
 * Natija parent fragmentga [setFragmentResult] ([RESULT_KEY]) orqali ([RESULT_VARIANT],
 * [RESULT_IDS]) ko'rinishida qaytadi.
 */
class StoryPeoplePickerSheet : FixedRoundedCornerBottomSheetDialogFragment() {

  override val peekHeightPercentage: Float = 1f
  override val cornerRadiusDp: Int = 28
  override val themeResId: Int = R.style.Widget_Signal_FixedRoundedCorners_StoryDark

  /**
   * Read lazily so the arguments are only touched on first use. A missing value falls back to
   * SELECTED, but an unknown name makes valueOf throw IllegalArgumentException.
   */
  private val variant: PickerVariant by lazy {
    PickerVariant.valueOf(requireArguments().getString(ARG_VARIANT) ?: PickerVariant.SELECTED.name)
  }
  /**
   * Same rule as variant, with CONTACTS as the fallback when the argument is missing.
   */
  private val source: AudienceSource by lazy {
    AudienceSource.valueOf(requireArguments().getString(ARG_SOURCE) ?: AudienceSource.CONTACTS.name)
  }

  /**
   * Koin passes source in as a parameter, so the view model must not be touched before the
   * arguments are attached.
   */
  private val viewModel: StoryPeoplePickerViewModel by viewModel { parametersOf(source) }

  // Analitika — audience picker harakatlari.
  private val profileRepository: ProfileRepository by inject()
  private val analytics: StoriesAnalytics by lazy { StoriesAnalytics(profileRepository) }
  /**
   * Placeholder only; onCreate replaces it before any callback can record an impression.
   */
  private var impressions: StoryImpressions = StoryImpressions()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On first creation the bundle is null, so orEmpty starts with no recorded keys.
    impressions = StoryImpressions(savedInstanceState?.getStringArrayList(KEY_ANALYTICS_SHOWN).orEmpty())
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stores the keys that onCreate restores, so a recreated sheet sees what was already recorded.
    outState.putStringArrayList(KEY_ANALYTICS_SHOWN, impressions.savedKeys())
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return ComposeView(requireContext()).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      // Disposes the composition with the view's lifecycle; onViewCreated sets fresh content for
      // each new view.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // The cast assumes the base class builds a BottomSheetDialog; any other dialog type throws
    // ClassCastException.
    val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    dialog.behavior.apply {
      // Not fitting to contents, skipping the collapsed state and starting expanded means a
      // downward drag goes straight to hidden, with no half-open stop.
      isFitToContents = false
      skipCollapsed = true
      state = BottomSheetBehavior.STATE_EXPANDED
    }
    // Klaviatura ochilganda oyna o'lchami unga moslashsin.
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    // Ko'rsatilgandan so'ng oyna decor'i tizim inset'lariga moslashadi.
    dialog.setOnShowListener {
      dialog.window?.let { win -> WindowCompat.setDecorFitsSystemWindows(win, true) }
    }
    return dialog
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Runs on every view creation, including after recreation. A missing preselected list is
    // passed as an empty list.
    viewModel.initSelection(requireArguments().getStringArrayList(ARG_PRESELECTED) ?: arrayListOf())

    (view as ComposeView).setContent {
      StoryComposeTheme {
        val state by viewModel.state.collectAsState()
        // onSearchFocus passes its Boolean straight to setSheetDraggable. onFirstShow tracks open
        // only when impressions.record returns true.
        StoryPeoplePickerScreen(
          variant = variant,
          state = state,
          onQueryChange = viewModel::setQuery,
          onToggle = viewModel::toggle,
          onLoadMore = viewModel::loadMore,
          onRetry = {
            trackAction("retry")
            viewModel.load()
          },
          onClose = {
            trackAction("close")
            dismissAllowingStateLoss()
          },
          onDone = { done() },
          onSearchFocus = ::setSheetDraggable,
          onFirstShow = {
            if (impressions.record("open")) trackAction("open")
          }
        )
      }
    }
  }

  /**
   * Sheet'ni sudrab yopish imkoniyatini yoqadi yoki o'chiradi.
   */
  private fun setSheetDraggable(draggable: Boolean) {
    (dialog as? BottomSheetDialog)?.behavior?.isDraggable = draggable
  }

  private fun done() {
    // The bucket comes from the selection size at the moment Done is pressed, before the result is
    // posted.
    trackAction(
      action = "done",
      selectedBucket = StoriesAnalytics.bucket(viewModel.selectedIds().size)
    )
    setFragmentResult(
      RESULT_KEY,
      bundleOf(
        RESULT_VARIANT to variant.name,
        RESULT_IDS to ArrayList(viewModel.selectedIds())
      )
    )
    // Allows state loss so dismissing after the state is saved does not throw.
    dismissAllowingStateLoss()
  }

  /** `audience_scope` argumenti bo'lmasa yoki [PickerVariant.CLOSE_FRIENDS] variantida kuzatilmaydi. */
  private fun trackAction(action: String, selectedBucket: String? = null) {
    val audienceScope = arguments?.getString(ARG_AUDIENCE_SCOPE) ?: return
    if (variant == PickerVariant.CLOSE_FRIENDS) return
    // Because CLOSE_FRIENDS returns early, only SELECTED reaches the "selected" branch.
    // selected_bucket is null for every action except done.
    analytics.send(
      StoryAnalyticsEvent.AUDIENCE_PICKER_ACTION,
      ARG_AUDIENCE_SCOPE to audienceScope,
      "picker_mode" to if (variant == PickerVariant.EXCLUSIONS) "exclusions" else "selected",
      "action" to action,
      "selected_bucket" to selectedBucket
    )
  }

  companion object {
    /**
     * The fully qualified class name, so the tag cannot clash with other fragment classes.
     */
    val TAG: String = StoryPeoplePickerSheet::class.java.name

    const val RESULT_KEY = "story_people_picker_result"
    /**
     * Holds the PickerVariant name, which the receiver can turn back into the enum with valueOf.
     * RESULT_IDS holds an ArrayList of String ids.
     */
    const val RESULT_VARIANT = "variant"
    const val RESULT_IDS = "ids"

    /**
     * Shares the string "variant" with RESULT_VARIANT, but the two are written to different
     * bundles.
     */
    private const val ARG_VARIANT = "variant"
    private const val ARG_SOURCE = "source"
    private const val ARG_PRESELECTED = "preselected"
    /**
     * Also sent as the event parameter name in trackAction.
     */
    private const val ARG_AUDIENCE_SCOPE = "audience_scope"

    private const val KEY_ANALYTICS_SHOWN = "analytics_shown"

    fun newInstance(
      variant: PickerVariant,
      source: AudienceSource,
      preselected: List<String>,
      audienceScope: StoryAudienceScope? = null
    ): StoryPeoplePickerSheet {
      return StoryPeoplePickerSheet().apply {
        // Enums are stored by name for the lazy valueOf reads. A null audienceScope stores null
        // under its key, so getString returns null and trackAction sends nothing.
        arguments = bundleOf(
          ARG_VARIANT to variant.name,
          ARG_SOURCE to source.name,
          ARG_PRESELECTED to ArrayList(preselected),
          ARG_AUDIENCE_SCOPE to audienceScope?.analyticsValue()
        )
      }
    }
  }
}
