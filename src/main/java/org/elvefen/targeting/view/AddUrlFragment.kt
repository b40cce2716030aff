/*
 * Screen where the user types a URL and then goes on either to pick an existing audience or to
 * create a new one. The view binding is live only between onCreateView and onDestroyView, and the
 * view holder gets it once the view exists. When the view is created, the fragment asks the view
 * model to check audiences and collects its UI state for as long as the view lives, showing Error
 * states on the root view. The create button saves the URL in the view model and reads hasAudience
 * at that moment to choose where to go. The toolbar shows the target type argument and pops the
 * back stack.
 */
package org.elvefen.targeting.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.showError
import org.elvefen.targeting.view.fragmentViewHolders.AddUrlFragmentViewHolder
import org.elvefen.targeting.viewModel.AddUrlFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingState
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentAddUrlBinding
import org.thoughtcrime.securesms.util.navigation.SafeNavigation

class AddUrlFragment : Fragment(), KoinComponent {

    private var _binding: FragmentAddUrlBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView clears the backing field.
     */
    private val binding get() = _binding!!
    private val viewHolder: AddUrlFragmentViewHolder = AddUrlFragmentViewHolder()
    /**
     * Taken from Koin through get() when the fragment is constructed, before any view exists.
     */
    private val viewModel: AddUrlFragmentViewModel = get()
    /**
     * Null when the target_type argument is missing, and the toolbar title is then left empty.
     */
    private val type by lazy { arguments?.getString("target_type") }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentAddUrlBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewHolder.onViewCreated(binding)

        val toolbar = binding.toolbar.toolbar
        toolbar.title = type
        toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // Starts the audience check that hasAudience depends on; a click before it completes sees
        // whatever value hasAudience holds at that point.
        viewModel.checkAudiences()
        // Scoped to the view lifecycle so collection stops at onDestroyView, before the binding is
        // cleared.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState.collect {
                when (it) {
                    is TargetingState.Error -> binding.root.showError(it.exception, true)
                    else -> {}
                }
            }
        }

        // The URL is stored before navigating, so the next screen can read it from the view model.
        binding.createButton.setOnClickListener {
            viewModel.setUrl(binding.urlEditText.text.toString())
            // Only true leads to selecting an audience; false or any other value goes to creating
            // a new one.
            when(viewModel.hasAudience.value) {
                true -> SafeNavigation.safeNavigate(
                    findNavController(),
                    R.id.action_url_fragment_to_select_audience_fragment
                )
                else -> SafeNavigation.safeNavigate(
                    findNavController(),
                    R.id.action_url_fragment_to_new_audience_fragment
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views so the fragment does not keep them while it sits on the back stack.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}

private val TAG = AddUrlFragment::class.java.toString()
