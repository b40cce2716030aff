package org.elvefen.block.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentBlockUserBinding

/**
 * First screen of the block sheet: asks whether to block the user. The sheet's buttons block, or
 * go on to block with a report (FragmentBlockUserDirections).
 */
class FragmentBlockUser : Fragment(R.layout.fragment_block_user) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentBlockUserBinding.bind(view)
        binding.title.text = getString(R.string.block_user_title, arguments?.getString(BottomSheetBlockAndReport.USERNAME))
        binding.message.setText(R.string.block_user_message)
    }
}
