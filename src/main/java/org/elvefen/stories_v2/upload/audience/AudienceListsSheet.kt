/*
 * Hosts a full-height Compose screen in a bottom sheet dialog and connects its callbacks to
 * AudienceListsViewModel. It also turns the view model's error and saved streams into toasts,
 * navigation or fragment results. The arguments choose the mode. In list mode the sheet returns
 * the tapped list under RESULT_KEY. In hidden mode, built by hiddenInstance, it opens the
 * hidden-list editor at once and reports only RESULT_HIDDEN_CHANGED. The view model's current step
 * decides whether back returns to the lists or closes the sheet.
 */
package org.elvefen.stories_v2.upload.audience

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.model.AudienceListKind
import org.elvefen.stories_v2.upload.view.StoryComposeTheme
import org.elvefen.stories_v2.viewmodel.AudienceListsViewModel
import org.elvefen.stories_v2.viewmodel.Step
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

/**
 * Bottom sheet that lists the user's audience lists and lets them
 * create / rename / delete / edit the members of them.
 *
 * The chosen list is handed back to the caller via fragment result.
 */
class AudienceListsSheet : FixedRoundedCornerBottomSheetDialogFragment() {

  /**
   * Koin scopes this view model to the fragment, so its state and an open editor outlive
   * configuration changes.
   */
  private val viewModel: AudienceListsViewModel by viewModel()

  /** Id of the currently selected list, or null when none was passed. */
  private val selectedListId: String? by lazy {
    // newInstance stores "" in place of a null id, and takeIf maps both "" and a missing key back
    // to null. For example, newInstance(null) and hiddenInstance() both end with a null
    // selectedListId.
    requireArguments().getString(ARG_SELECTED_LIST_ID).takeIf { !it.isNullOrEmpty() }
  }

  /** When true, the sheet opens directly into the hidden-list
   * editor and fires RESULT_HIDDEN_CHANGED on save. */
  private val hiddenMode: Boolean by lazy {
    // The default is false, so every sheet built by newInstance stays in list mode.
    requireArguments().getBoolean(ARG_HIDDEN_MODE, false)
  }

  override val peekHeightPercentage: Float = 1f
  override val cornerRadiusDp: Int = 28
  override val themeResId: Int = R.style.Widget_Signal_FixedRoundedCorners_StoryDark

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // The view starts empty, and onViewCreated sets its content after the collectors have been
    // launched.
    return ComposeView(requireContext()).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      // The composition is disposed with the fragment's view lifecycle rather than when the view
      // detaches.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
      // Because the sheet is not fit to contents and skips the collapsed state, it opens fully
      // expanded. Dragging it down hides it instead of stopping at a peek height.
      behavior.isFitToContents = false
      behavior.skipCollapsed = true
      behavior.state = BottomSheetBehavior.STATE_EXPANDED
      // Resizing for the keyboard keeps the name and search fields visible while typing.
      window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
      setOnShowListener { window?.let { WindowCompat.setDecorFitsSystemWindows(it, true) } }
      // Back inside the editor returns to the lists instead of
      // closing the sheet.
      setOnKeyListener { _, keyCode, event ->
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK &&
          event.action == android.view.KeyEvent.ACTION_UP &&
          !hiddenMode &&
          viewModel.state.value.step == Step.Editor
        ) {
          viewModel.backToLists()
          // Consuming the up event stops the dialog from cancelling. In hidden mode, or on any
          // step other than Editor, returning false lets back close the sheet.
          true
        } else {
          false
        }
      }
    }
    return dialog
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The editor opens only on first creation. After recreation the retained view model already
    // holds the editor, so it is not opened a second time.
    if (hiddenMode && savedInstanceState == null) {
      viewModel.openEditHidden()
    }

    // repeatOnLifecycle(STARTED) stops collecting while the sheet is stopped and resumes on start,
    // so toasts and dismissals happen only while the sheet is visible.
    viewLifecycleOwner.lifecycleScope.launch {
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.errors.collect {
          Toast.makeText(requireContext(), R.string.story_list_error_generic, Toast.LENGTH_SHORT).show()
          // A failed member fetch closes the Hidden editor, and hidden mode has no lists to show.
          if (hiddenMode && viewModel.state.value.editor == null) dismissAllowingStateLoss()
        }
      }
    }

    viewLifecycleOwner.lifecycleScope.launch {
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.saved.collect {
          if (hiddenMode) {
            // The bundle is empty because the key alone is the signal.
            setFragmentResult(RESULT_HIDDEN_CHANGED, bundleOf())
            dismissAllowingStateLoss()
          } else {
            // After save, return to lists view.
            viewModel.backToLists()
          }
        }
      }
    }

    (view as ComposeView).setContent {
      StoryComposeTheme {
        val state by viewModel.state.collectAsState()
        // In hidden mode the screen's back action closes the sheet, matching the key listener,
        // since there is no list step to return to.
        AudienceListsScreen(
          state = state,
          selectedListId = selectedListId,
          onClose = this::dismissAllowingStateLoss,
          onSelectList = this::selectList,
          onOpenCreate = viewModel::openCreate,
          onOpenEditListMembers = viewModel::openEditMembers,
          onRenameSelection = viewModel::rename,
          onDeleteSelection = viewModel::delete,
          onReloadLists = viewModel::loadLists,
          onBackToLists = if (hiddenMode) this::dismissAllowingStateLoss else viewModel::backToLists,
          onNameChanged = viewModel::setName,
          onQueryChanged = viewModel::setQuery,
          onToggleContact = viewModel::toggleContact,
          onLoadMoreContacts = viewModel::loadMoreContacts,
          onRetryContacts = viewModel::retryContacts,
          onSave = viewModel::save,
          setSheetDraggable = this::setSheetDraggable
        )
      }
    }
  }

  /**
   * This does nothing if the dialog does not exist yet or is not a BottomSheetDialog.
   */
  private fun setSheetDraggable(draggable: Boolean) {
    (dialog as? BottomSheetDialog)?.behavior?.isDraggable = draggable
  }

  private fun selectList(list: AudienceList) {
    // The close-friends list is returned under the localized label rather than its stored name.
    val resultName = if (list.kind == AudienceListKind.CLOSE_FRIENDS) {
      getString(R.string.story_audience_close_friends)
    } else {
      list.name
    }
    // The kind travels as its enum name string, and the count as an Int.
    setFragmentResult(
      RESULT_KEY,
      bundleOf(
        RESULT_LIST_ID to list.id,
        RESULT_LIST_NAME to resultName,
        RESULT_LIST_KIND to list.kind.name,
        RESULT_MEMBER_COUNT to list.memberCount
      )
    )
    dismissAllowingStateLoss()
  }

  companion object {
    /**
     * This is the fully qualified class name, available as a fragment tag.
     */
    val TAG: String = AudienceListsSheet::class.java.name
    const val RESULT_KEY = "audience_lists_result"
    const val RESULT_LIST_ID = "list_id"
    const val RESULT_LIST_NAME = "list_name"
    const val RESULT_LIST_KIND = "list_kind"
    const val RESULT_MEMBER_COUNT = "member_count"
    /** Fired when the sheet in hidden mode is dismissed after a save. */
    const val RESULT_HIDDEN_CHANGED = "audience_hidden_changed"

    private const val ARG_SELECTED_LIST_ID = "selected_list_id"
    private const val ARG_HIDDEN_MODE = "hidden_mode"

    fun newInstance(selectedListId: String?): AudienceListsSheet {
      return AudienceListsSheet().apply {
        // A null id becomes "", which selectedListId reads back as null.
        arguments = bundleOf(ARG_SELECTED_LIST_ID to (selectedListId ?: ""))
      }
    }

    /** Opens directly into the member-selection editor for the
     * hidden list. */
    fun hiddenInstance(): AudienceListsSheet {
      return AudienceListsSheet().apply {
        // No selected id is stored here, so selectedListId is null in hidden mode.
        arguments = bundleOf(ARG_HIDDEN_MODE to true)
      }
    }
  }
}
