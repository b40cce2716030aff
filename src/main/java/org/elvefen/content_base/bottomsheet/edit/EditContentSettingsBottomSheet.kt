/*
 * Shows a bottom sheet for changing an existing post's audience, comment and download settings.
 * Values passed through create are read in onViewCreated and written into PostsViewModel, and each
 * change in the view model's state rebuilds the settings list through bindAdapter and
 * getConfiguration. Pressing edit sends the current state, disables the controls and shows
 * progress. When editedPost reports success, the chosen flags go to ContentStateStore, the sheet
 * closes and the flag is cleared; errors show a message whose callback closes the sheet.
 */
package org.elvefen.content_base.bottomsheet.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.components.ui.NonScrollableLinearLayoutManager
import org.elvefen.components.ui.view.FixedRoundedCornerListBottomSheetDialogFragment
import org.elvefen.posts.viewmodel.NewPostSettingsState
import org.elvefen.posts.viewmodel.PostsViewModel
import org.elvefen.request.models.PostSettingsUpdate
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLConfiguration
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.databinding.LayoutEditPostSettingsBottomsheetBinding
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

class EditContentSettingsBottomSheet(
    layoutManager: (Context) -> RecyclerView.LayoutManager = { NonScrollableLinearLayoutManager(it) }
) : FixedRoundedCornerListBottomSheetDialogFragment(layoutManager), KoinComponent {

    companion object {
        private val POST_ID = "post_id"
        private val COMMENT_AVAILABLE = "comment_available"
        private val DOWNLOAD_AVAILABLE = "download_available"
        /**
         * Stores the id and both flags in the arguments Bundle, which Android keeps across
         * fragment recreation, rather than in constructor fields.
         */
        fun create(postId: Long, commentAvailable: Boolean, downloadAvailable: Boolean): BottomSheetDialogFragment {
            return EditContentSettingsBottomSheet().apply {
                arguments = Bundle().apply {
                    putLong(POST_ID, postId)
                    putBoolean(COMMENT_AVAILABLE, commentAvailable)
                    putBoolean(DOWNLOAD_AVAILABLE, downloadAvailable)
                }
            }
        }
    }

    private var _binding: LayoutEditPostSettingsBottomsheetBinding? = null
    // Throws if used before onCreateView has set _binding.
    private val binding get() = _binding!!
    private var hasAiBadge: Boolean = false
    private var isAdultContent: Boolean = false

    override val peekHeightPercentage: Float = 0.85f
    // Both dependencies are resolved through Koin when the fragment object is constructed, not
    // when its view is created.
    private val viewModel: PostsViewModel = get()
    private val stateStore: ContentStateStore = get()

    private var commentAvailable: Boolean = true
    private var downloadAvailable: Boolean = true

    // Stays -1 only until onViewCreated reads the arguments.
    private var postId: Long = -1L
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LayoutEditPostSettingsBottomsheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the id becomes 0 and both flags false, not the true defaults of the
        // fields above.
        postId = arguments?.getLong(POST_ID) ?: 0L
        commentAvailable = arguments?.getBoolean(COMMENT_AVAILABLE) ?: false
        downloadAvailable = arguments?.getBoolean(DOWNLOAD_AVAILABLE) ?: false

        // Seeds the view model with the post's current flags so the switches start from them;
        // visibility is not seeded here and keeps whatever value the view model already holds.
        viewModel.setCommentAvailability(commentAvailable)
        viewModel.setAllowDownload(downloadAvailable)
        binding.progressIndicator.hide()

        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.editedPost.collect {
                if (it) {
                    // Reads the flags from view model state at the moment of success, so a missing
                    // state value passes null for both.
                    stateStore.setSettings(postId, viewModel.state.value?.allowCommet, viewModel.state.value?.allowDownload)
                    dismiss()
                    // Dismissal comes first, then the flag is reset; nothing happens for a false
                    // emission.
                    viewModel.clearEdited()
                }

            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.error.observe(viewLifecycleOwner) {
                if(it != null) {
                    // Clearing the LiveData value first stops the same error from being shown
                    // again, since LiveData redelivers its last value to new observers.
                    viewModel.error.postValue(null)
                    binding.root.showError(it, true){
                        dismiss()
                    }
                }

            }
        }

        binding.editPost.setOnClickListener {
            // Missing state falls back to false for both flags and visibility 1, which is all
            // users; note that PostSettingsUpdate takes the download flag before the comment flag.
            viewModel.updatePostSettings(postId, PostSettingsUpdate(viewModel.state.value?.allowDownload ?: false, viewModel.state.value?.allowCommet ?: false), viewModel.state.value?.visibleState ?: 1)
            // The controls are not re-enabled in this class; the sheet is left through the success
            // dismiss or the error callback.
            binding.editPost.setEnabled(false)
            binding.recycler.setEnabled(false)
            binding.progressIndicator.show()
        }
        binding.cancelBtn.setOnClickListener{
            dismiss()
        }
    }

    // Every state emission rebuilds and submits the whole list, so checked marks always come from
    // view model state.
    override fun bindAdapter(adapter: MappingAdapter) {
        viewModel.state.observe(viewLifecycleOwner) { state ->
            adapter.submitList(getConfiguration(state).toMappingModelList())
        }
    }

    // visibleState codes 1, 2 and 3 map to all users, followers and only me; any other value
    // leaves all three radios unchecked.
    private fun getConfiguration(state: NewPostSettingsState): DSLConfiguration {
        return configure {
            sectionHeaderPref(R.string.audience)

            radioFirstPref(
                title = DSLSettingsText.from(R.string.all_users),
                isChecked = state.visibleState == 1,

                onClick = {
                    viewModel.setVisibleStatus(1)
                }

            )
            radioPref(
                title = DSLSettingsText.from(R.string.followers),
                isChecked = state.visibleState == 2,

                onClick = {
                    viewModel.setVisibleStatus(2)
                }

            )
            radioLastPref(
                title = DSLSettingsText.from(R.string.only_me),
                isChecked = state.visibleState == 3,

                onClick = {
                    viewModel.setVisibleStatus(3)
                }

            )
            dividerPref()
            // Toggles relative to the state captured when this list was built, for example
            // allowCommet true sets it to false, which emits new state and rebuilds the list.
            switchFirstPref(
                title = DSLSettingsText.from(R.string.comments),
                summary = DSLSettingsText.from(R.string.allow_comment_business),
                isChecked = state.allowCommet,

                onClick = {
                    viewModel.setCommentAvailability(!state.allowCommet)
                }

            )
            switchLastPref(
                title = DSLSettingsText.from(R.string.link_business_post_settings_download),
                summary = DSLSettingsText.from(R.string.allow_download_business),
                isChecked = state.allowDownload,

                onClick = {
                    viewModel.setAllowDownload(!state.allowDownload)
                }

            )
        }
    }
}
