/*
 * Shows the block-user screen: a title built from the "username" argument and a divided list of
 * report categories that the view model supplies. The view model is the shared state, since the
 * adapter's selection returns through selectedCategory to it and onDestroyView clears it when the
 * view goes.
 */
package org.elvefen.block.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.divider.MaterialDividerItemDecoration
import org.koin.android.ext.android.getKoinScope
import org.koin.core.component.KoinComponent
import org.elvefen.block.adapter.UserReportAdapter
import org.elvefen.block.interfaces.UserReportCallback
import org.elvefen.block.viewModel.UserReportViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.BottomsheetBlockBinding

class FragmentBlock : Fragment(), KoinComponent, UserReportCallback {
    private var _binding: BottomsheetBlockBinding? = null
    /**
     * Non-null accessor that is valid only between onCreateView and onDestroyView; reading it
     * outside that window throws because _binding is null.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: UserReportAdapter
    /**
     * Resolved from Koin when the fragment object is constructed, before any view exists.
     */
    private val viewModel: UserReportViewModel = getKoinScope().get()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = BottomsheetBlockBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userNameTxt = arguments?.getString("username")
        // If no "username" argument was passed, the null is formatted into the title as the text
        // null.
        binding.title.text = getString(R.string.block_user_title, userNameTxt)

        adapter = UserReportAdapter(this)
        binding.rv.adapter = adapter
        binding.rv.layoutManager = LinearLayoutManager(requireContext())
        val divider = MaterialDividerItemDecoration(
            requireContext(),
            MaterialDividerItemDecoration.VERTICAL
        ).apply {
            isLastItemDecorated = false
        }
        divider.dividerColor =
            ContextCompat.getColor(requireContext(), R.color.sticker_divider_color)
        binding.rv.addItemDecoration(divider)

        // observe viewModel in fragment
        viewModel.reportCategories.observe(viewLifecycleOwner) {
            // Observed with the view's lifecycle, so the observer goes away with the view; a null
            // emission leaves the list unchanged.
            it?.let { adapter.setData(it) }
        }

        // request the categories
        viewModel.getReportCategories()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Runs after the binding is released, so the view model's selection is cleared along with
        // the view.
        viewModel.clearSelected()
    }

    override fun selectedCategory(id: Int) {
        viewModel.setSelectedReportCategory(id)
    }

}
