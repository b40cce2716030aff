package org.elvefen.components.ui.view

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

/**
 * A rounded bottom sheet whose layout holds a list with the id `recycler`: the subclass inflates
 * its own view, and this class gives that list its layout manager and a [MappingAdapter], which the
 * subclass fills in [bindAdapter].
 */
abstract class FixedRoundedCornerListBottomSheetDialogFragment(
    private val layoutManager: (Context) -> RecyclerView.LayoutManager = { LinearLayoutManager(it) }
) : FixedRoundedCornerBottomSheetDialogFragment() {

    protected var recyclerView: RecyclerView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = layoutManager(requireContext())
        val adapter = MappingAdapter()
        recycler.adapter = adapter
        recyclerView = recycler
        bindAdapter(adapter)
    }

    abstract fun bindAdapter(adapter: MappingAdapter)

    override fun onDestroyView() {
        recyclerView?.adapter = null
        recyclerView = null
        super.onDestroyView()
    }
}
