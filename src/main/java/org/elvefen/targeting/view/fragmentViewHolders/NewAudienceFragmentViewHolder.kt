/*
 * Wires a RecyclerView to a CountrySelectAdapter built with the view model, and forwards data and
 * saved selections to that adapter.
 */
package org.elvefen.targeting.view.fragmentViewHolders

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.elvefen.request.models.Country
import org.elvefen.targeting.adapter.CountrySelectAdapter
import org.elvefen.targeting.viewModel.NewAudienceFragmentViewModel
import org.thoughtcrime.securesms.databinding.FragmentNewAudienceBinding

class NewAudienceFragmentViewHolder(
    var viewModel: NewAudienceFragmentViewModel
) {
    private var list: RecyclerView? = null
    private var type = false
    private var layoutManager: LinearLayoutManager? = null
    private val adapter = CountrySelectAdapter(viewModel)

    fun onCreateView(view: FragmentNewAudienceBinding) {
        layoutManager = LinearLayoutManager(view.root.context)
        list = view.recycler
        list?.layoutManager = layoutManager
        list?.adapter = adapter
        list?.itemAnimator = null
        list?.isNestedScrollingEnabled = false
    }

    /**
     * The adapter's onEdit takes countries before regions, which is the reverse of this method's
     * parameter order.
     */
    fun onEdit(regions: Map<String, Set<String>>, countries: Set<String>) {
        adapter.onEdit(countries, regions)
    }

    fun setData(data: ArrayList<Country>) {
        adapter.setData(data)
    }

    /**
     * Only the list reference is dropped; the adapter and layout manager remain, so a later
     * onCreateView reuses the same adapter.
     */
    fun onDestroy() {
        list = null
    }
}
