package org.elvefen.components.ui.view

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

/**
 * An activity whose content holds a list with the id `recycler`. Once the subclass sets its content
 * view, the list gets a linear layout manager and a [MappingAdapter], handed to [bindAdapter].
 */
abstract class BaseListActivity : BaseActivity() {

    protected var recyclerView: RecyclerView? = null

    override fun onContentChanged() {
        super.onContentChanged()
        // Bound once: a second setContentView keeps the adapter already given out.
        if (recyclerView != null) return
        val recycler = findViewById<RecyclerView>(R.id.recycler) ?: return
        recycler.layoutManager = LinearLayoutManager(this)
        val adapter = MappingAdapter()
        recycler.adapter = adapter
        recyclerView = recycler
        bindAdapter(adapter)
    }

    open fun bindAdapter(adapter: MappingAdapter) {
        recyclerView?.itemAnimator = null
    }

    override fun onDestroy() {
        recyclerView?.adapter = null
        recyclerView = null
        super.onDestroy()
    }
}
