package org.elvefen.targeting.view.fragmentViewHolders

import android.util.Patterns
import androidx.core.widget.doAfterTextChanged
import org.thoughtcrime.securesms.databinding.FragmentAddUrlBinding

/**
 * ViewHolder for the AddUrlFragment: the continue button is enabled only while the field holds a
 * web address.
 */
class AddUrlFragmentViewHolder {

    fun onViewCreated(binding: FragmentAddUrlBinding) {
        updateButton(binding)
        binding.urlEditText.doAfterTextChanged { updateButton(binding) }
    }

    private fun updateButton(binding: FragmentAddUrlBinding) {
        val url = binding.urlEditText.text?.toString()?.trim().orEmpty()
        binding.createButton.isEnabled = url.isNotEmpty() && Patterns.WEB_URL.matcher(url).matches()
    }
}
