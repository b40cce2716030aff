/*
 * Shows a two-level complaint list inside the complaint bottom sheet. In category mode, which is
 * the default, it lists complaint categories, and tapping one navigates to this same fragment with
 * isCategory false and that category's id. In that second mode it lists the category's complaints,
 * and tapping one opens the detail screen. Data comes from the grandparent sheet's viewModel: the
 * fragment subscribes to an observable first and then asks for the load, so each emission builds a
 * fresh adapter.
 */
package org.elvefen.report.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.divider.MaterialDividerItemDecoration
import org.koin.core.component.KoinComponent
import org.elvefen.report.adapter.ComplaintAdapter
import org.thoughtcrime.securesms.R

class ComplaintListFragment : Fragment(), KoinComponent {

    /**
     * Star-projected because it holds either categories or complaints, depending on the mode.
     */
    private lateinit var adapter: ComplaintAdapter<*>
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_complaint_category, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewComplaintCategories)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = MaterialDividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
        dividerItemDecoration.dividerColor = ContextCompat.getColor(requireContext(), R.color.divider_light_color)
        dividerItemDecoration.dividerThickness = resources.getDimensionPixelSize(R.dimen.item_offset)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Without arguments the fragment starts in category mode, and categoryId falls back to 0.
        val isCategory = arguments?.getBoolean("isCategory", true) ?: true
        val categoryId = arguments?.getInt("categoryId") ?: 0

        if (isCategory) {
            // The observer is tied to the view lifecycle so it stops when the view is destroyed.
            // If the sheet isn't the grandparent, nothing is observed or loaded and the list stays
            // empty.
            parent?.viewModel?.complaintCategories?.observe(viewLifecycleOwner) { complaintCategories ->
                adapter = ComplaintAdapter(complaintCategories, { category, itemView ->
                    itemView.findViewById<TextView>(R.id.categoryName).text = category.name
                }, { category ->
                    findNavController().navigate(
                        R.id.complaintListFragment,
                        bundleOf("isCategory" to false, "categoryId" to category.id)
                    )
                })
                recyclerView.adapter = adapter
            }
            parent?.viewModel?.loadComplaintCategories()
        } else if (categoryId != 0) {
            parent?.viewModel?.complaintsList?.observe(viewLifecycleOwner) { complaints ->
                adapter = ComplaintAdapter(complaints, { complaint, itemView ->
                    itemView.findViewById<TextView>(R.id.categoryName).text = complaint.name
                }, { complaint ->
                    findNavController().navigate(
                        R.id.actionComplaintListFragmentToComplaintDetailFragment,
                        bundleOf("complaintId" to complaint.id)
                    )
                })
                recyclerView.adapter = adapter
            }
            // Registered after the observer so the loaded complaints reach the subscriber above.
            parent?.viewModel?.getComplaintListByCategoryId(categoryId)
        }

        return view
    }

    // The bottom sheet hosts a NavHostFragment, so the sheet is the grandparent.
    private val parent: ComplaintBottomSheet?
        get() = parentFragment?.parentFragment as? ComplaintBottomSheet

}
