package org.elvefen.report.view

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.getHeightForBottomSheet
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.report.viewmodel.ComplaintViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.FragmentComplaintContainerBinding

/**
 * A bottom sheet fragment for handling user complaints.
 *
 * This fragment acts as a container for the complaint process, hosting a navigation component
 * to manage the flow between the list of complaints and the detailed view. It adjusts its height
 * to accommodate the soft keyboard, ensuring a smooth user experience.
 *
 * @property viewModel The shared ViewModel that manages the complaint data.
 */
class ComplaintBottomSheet : FixedRoundedCornerBottomSheetDialogFragment(), KoinComponent {
    // use binding for inflated views
    private var _binding: FragmentComplaintContainerBinding? = null
    /**
     * Only valid once onCreateView has run. Reading it earlier throws NullPointerException.
     */
    private val binding: FragmentComplaintContainerBinding
        get() = _binding!!

    private lateinit var navController: NavController

    /**
     * Resolved from Koin when the fragment is constructed. Child fragments reach it through their
     * grandparent.
     */
    val viewModel: ComplaintViewModel = get()


    companion object {

        const val TYPE_NAME = "complaint_type"
        const val POST_ID = "post_id"
        const val COMMENT_ID = "comment_id"
        const val USER_ID = "user_id"

        // The caller's bundle is changed and becomes the arguments. Null ids are not written, so
        // bindViewModel reads them back as 0.
        fun create(
            bundle: Bundle,
            type: Int,
            postId: Long? = null,
            commentId: Long? = null,
            userId: Int? = null,
        ): BottomSheetDialogFragment {

            val fragment = ComplaintBottomSheet()
            bundle.putInt(TYPE_NAME, type)
            postId?.let { bundle.putLong(POST_ID, it) }
            commentId?.let { bundle.putLong(COMMENT_ID, it) }
            userId?.let { bundle.putInt(USER_ID, it) }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * This function is responsible for inflating the layout for this fragment. It uses view binding
     * to inflate the layout 'fragment_complaint_container.xml' and returns the root view of the
     * inflated layout. The root view is then returned and used as the view for this fragment.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     *                 @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     *                                   The fragment should not add the view itself, but this can be used to generate the
     *                                   LayoutParams of the view.
     *
     * @param savedInstanceState This value is not used in this function.
     * @return The root view of the inflated layout, which is an instance of View.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentComplaintContainerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Called immediately after the view for this fragment has been created.
     *
     * This method dynamically adjusts the height of the bottom sheet based on the keyboard's visibility.
     * When the keyboard appears, it shrinks the sheet to ensure that the content remains accessible.
     * When the keyboard is hidden, it restores the sheet to its default height.
     *
     * It also initializes the `NavController` to manage navigation between different fragments
     * within the complaint process.
     *
     * @param view The View returned by [onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-created from a previous saved state.
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViewModel()
        val layoutParams = binding.root.layoutParams
        // Initial height uses getHeightForBottomSheet with a ratio of 0.8f.
        layoutParams.height = getHeightForBottomSheet(requireActivity(), 0.8f)
        binding.root.layoutParams = layoutParams
        // Measures the window root, because the visible frame shrinks there when the keyboard
        // opens.
        val complaintSheet = view.rootView
        // adjust sheet when keyboard is open
        complaintSheet.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            complaintSheet.getWindowVisibleDisplayFrame(r)
            val screenHeight: Int = complaintSheet.height // get root view height
            // This is the part of the root below the visible frame. For example, a 2000 px root
            // with bottom 1100 gives 900, which is above 15% (300), so the keyboard counts as
            // open.
            val keypadHeight: Int = screenHeight - r.bottom
            //IF if the keyboard is opened, keypadHeight will be bigger than 15% of your screen, so you can process with above operations.
            //otherwise, you can not notice the keyboard is not hidden.
            if (keypadHeight > screenHeight * 0.15) {   // if keyboard open
                // With the keyboard open, the sheet takes the space above it minus 96 dp, e.g.
                // 2000 - 900 - 96 dp.
                val spaceForCorrection =
                    AndroidUtilities.newDp(requireContext(), 96f)
                val height = screenHeight - keypadHeight - spaceForCorrection
                layoutParams.height = height
                binding.root.layoutParams = layoutParams
            } else { // if keyboard close
                layoutParams.height =
                    getHeightForBottomSheet(requireActivity(), 0.8f)
                binding.root.layoutParams = layoutParams
            }
        }

        val navHostFragment =
            childFragmentManager.findFragmentById(binding.navHostFragmentContainer.id) as NavHostFragment
        navController = navHostFragment.navController
        navController.addOnDestinationChangedListener { _, destination, arguments ->
            if (destination.id == R.id.complaintListFragment) {
                // The list screen shows the back button only when it was opened with a nonzero
                // categoryId.
                if ((arguments?.getInt("categoryId") ?: 0) != 0) {
                    binding.back.visibility = View.VISIBLE
                } else {
                    binding.back.visibility = View.GONE
                }
                binding.sendComplaint.visibility = View.GONE
                binding.title.setText(R.string.select_reason)
            } else if (destination.id == R.id.complaintDetailFragment) {
                binding.back.visibility = View.VISIBLE
                binding.sendComplaint.visibility = View.VISIBLE
                binding.title.setText(R.string.complaint)
            }
        }
        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.complaint)
        // The start destination is forced to the list. The sheet's arguments, holding the type and
        // ids, become its arguments.
        graph.setStartDestination(R.id.complaintListFragment)
        navController.setGraph(graph, arguments)


        binding.back.setOnClickListener { navController.navigateUp() }

        binding.close.setOnClickListener { this@ComplaintBottomSheet.dismiss() }
        binding.sendComplaint.setOnClickListener {
            // Submits with an empty callback and dismisses at once, without waiting for the
            // result.
            viewModel.complaint { }
            dismiss()
        }
    }

    private fun bindViewModel() {
        // Bundle getters return 0 for absent keys, so 0 is mapped back to null. The type falls
        // back to 1 only when there are no arguments at all.
        val userId = arguments?.getInt(USER_ID)?.takeIf { it != 0 }
        val postId = arguments?.getLong(POST_ID)?.takeIf { it != 0L }
        val commentId = arguments?.getLong(COMMENT_ID)?.takeIf { it != 0L }
        val type = arguments?.getInt(TYPE_NAME) ?: 1
        viewModel.userId = userId
        viewModel.postId = postId
        viewModel.commentId = commentId
        viewModel.type = type

    }

    override val peekHeightPercentage: Float = 1F

}
