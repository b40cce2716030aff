/*
 * Shows the report screen: a divided list of report categories, a free-text comment box and a
 * block-user row with a checkbox, all feeding one view model. Categories flow from the view
 * model's LiveData into the adapter, and the adapter sends a chosen id back through
 * selectedCategory. Each edit to the comment and each toggle of the block row is pushed to the
 * view model at once, so it holds the current form state.
 */
package org.elvefen.block.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import org.thoughtcrime.securesms.databinding.BottomsheetReportBinding

class FragmentReport : Fragment(), KoinComponent, UserReportCallback, View.OnClickListener {

    private var _binding: BottomsheetReportBinding? = null
    /**
     * Throws if read before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: UserReportAdapter
    private val viewModel: UserReportViewModel = getKoinScope().get()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = BottomsheetReportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = UserReportAdapter(this)
        binding.rv.adapter = adapter
        binding.rv.layoutManager = LinearLayoutManager(requireContext())
        val divider = MaterialDividerItemDecoration(
            requireContext(),
            MaterialDividerItemDecoration.VERTICAL
        ).apply {
            // No divider is drawn after the last category row.
            isLastItemDecorated = false
        }
        divider.dividerColor =
            ContextCompat.getColor(requireContext(), R.color.sticker_divider_color)
        binding.rv.addItemDecoration(divider)

        // observe viewModel in fragment
        viewModel.reportCategories.observe(viewLifecycleOwner) {
            it?.let { adapter.setData(it) }
        }

        // request the categories
        viewModel.getReportCategories()

        // listener for user input
        binding.moreDescriptionTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit; an emptied box is sent as null rather than as an empty
                // string.
                viewModel.setExtraComment(
                    s.toString().takeIf { it.isNotEmpty() }
                )
            }
        })

        // block user listener
        binding.blockLl.setOnClickListener(this)

    }

    override fun selectedCategory(id: Int) {
        viewModel.setSelectedReportCategory(id)
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // A null view gives a null id, which never matches, so the click is ignored.
        if (id == binding.blockLl.id) {
            // The whole row acts as the toggle: the new state is the opposite of the checkbox's
            // current one (unchecked becomes true), and that same value goes to the checkbox and
            // the view model so the two stay in step.
            val isChecked = !binding.blockCheckbox.isChecked
            binding.blockCheckbox.isChecked = isChecked
            viewModel.setIsChecked(isChecked)
        }
    }

}
