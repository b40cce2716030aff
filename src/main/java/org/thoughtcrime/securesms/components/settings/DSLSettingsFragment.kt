package org.thoughtcrime.securesms.components.settings

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

/**
 * A settings screen: a toolbar titled [titleId] over a list of DSL rows (stands in for the missing
 * host class). The subclass fills the list in [bindAdapter]; the toolbar's back arrow pops the
 * navigation back stack, or closes the activity at its start.
 */
abstract class DSLSettingsFragment(
  @StringRes private val titleId: Int = -1
) : Fragment(R.layout.dsl_settings_fragment_business) {

  private var recyclerView: RecyclerView? = null

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val toolbar: MaterialToolbar = view.findViewById(R.id.dsl_toolbar_business)
    if (titleId != -1) toolbar.setTitle(titleId)
    toolbar.setNavigationOnClickListener {
      if (!findNavController().popBackStack()) requireActivity().finish()
    }

    val adapter = MappingAdapter()
    recyclerView = view.findViewById<RecyclerView>(R.id.dsl_recycler_business).apply {
      layoutManager = LinearLayoutManager(requireContext())
      this.adapter = adapter
    }
    bindAdapter(adapter)
  }

  override fun onDestroyView() {
    recyclerView?.adapter = null
    recyclerView = null
    super.onDestroyView()
  }

  abstract fun bindAdapter(adapter: MappingAdapter)
}
