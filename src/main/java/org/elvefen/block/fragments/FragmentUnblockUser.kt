package org.elvefen.block.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentBlockUserBinding

/** The unblock screen of the block sheet: asks whether to unblock; the sheet's button does it. */
class FragmentUnblockUser : Fragment(R.layout.fragment_block_user) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentBlockUserBinding.bind(view)
        binding.title.setText(R.string.unblock_title)
        binding.message.setText(R.string.unblock_message)
    }
}
