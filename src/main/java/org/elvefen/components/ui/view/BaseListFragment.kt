package org.elvefen.components.ui.view

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

/**
 * A fragment whose view holds a list with the id `recycler`. Once the view is created, the list
 * gets the layout manager that [layoutManager] makes and a [MappingAdapter], handed to
 * [bindAdapter].
 */
abstract class BaseListFragment(
    open var layoutManager: (Context) -> RecyclerView.LayoutManager = { LinearLayoutManager(it) },
) : Fragment() {

    protected var recyclerView: RecyclerView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler) ?: return
        recycler.layoutManager = layoutManager(view.context)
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
