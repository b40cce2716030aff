/*
 * A bottom sheet for editing a post's description. create puts the post id and current text into
 * the fragment arguments, and onViewCreated reads them back. Typing updates the description field,
 * and the save button sends it to PostsViewModel. When the view model reports the edit as done,
 * the new text goes into ContentStateStore, the sheet closes and the flag is cleared. View model
 * errors are shown on the sheet, and the callback passed to showError dismisses it.
 */
package org.elvefen.content_base.bottomsheet.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.posts.viewmodel.PostsViewModel
import org.elvefen.showError
import org.thoughtcrime.securesms.databinding.LayoutEditPostDescBottomsheetBinding

class EditContentDescBottomSheet : BottomSheetDialogFragment(), KoinComponent {

    private var _binding: LayoutEditPostDescBottomsheetBinding? = null
    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding: LayoutEditPostDescBottomsheetBinding
        get() = _binding!!
    private var postId: Long = -1L
    private var description: String? = null

    private val viewModel: PostsViewModel = get()
    private val stateStore: ContentStateStore = get()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = LayoutEditPostDescBottomsheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments the id falls back to 0, not the -1 field default.
        postId = arguments?.getLong(POST_ID) ?: 0L
        description = arguments?.getString(DESCRIPTION, null)
        binding.progressIndicator.hide()
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.editedPost.collect {
                if (it) {
                    // The store gets whatever text description held last, so the cached post
                    // matches the edit without a reload.
                    stateStore.setDescription(postId, description)
                    dismiss()
                    // Clearing after dismissing keeps the true value from staying in the view
                    // model.
                    viewModel.clearEdited()
                }
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.error.observe(viewLifecycleOwner) {
                if (it != null) {
                    // Resetting to null first stops the same error from being shown twice; the
                    // null update is skipped by the check above.
                    viewModel.error.postValue(null)
                    binding.root.showError(it, true) {
                        dismiss()
                    }
                }
            }
        }

        // Forcing wrap-content height makes the sheet size itself to the form rather than the
        // parent.
        var params = binding.root.layoutParams
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.root.layoutParams = params

        // Resizing for the keyboard keeps the text field and buttons above it.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The text is set before the watcher is added, so loading the initial value does not go
        // through onTextChanged.
        binding.descriptionEditText.setText(description)
        binding.descriptionEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    description = s.toString()
                }

                override fun afterTextChanged(s: Editable?) = Unit
            }
        )

        binding.editPost.setOnClickListener {
            viewModel.updatePostDescription(postId, description)
            // Disabling the button blocks repeat submits while the request is pending, until the
            // edited flag or an error arrives.
            binding.editPost.isEnabled = false
            binding.description.isEnabled = false
            binding.progressIndicator.show()
        }
        binding.cancelBtn.setOnClickListener { dismiss() }
    }

    companion object {
        private const val POST_ID = "post_id"
        private const val DESCRIPTION = "description"

        fun create(
            postId: Long,
            description: String?
        ): BottomSheetDialogFragment {
            // A null description is stored as null and comes back as null, which leaves the text
            // field empty.
            return EditContentDescBottomSheet().apply {
                arguments = Bundle().apply {
                    putLong(POST_ID, postId)
                    putString(DESCRIPTION, description)
                }
            }
        }
    }

}
