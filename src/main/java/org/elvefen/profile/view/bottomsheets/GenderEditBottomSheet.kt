/*
 * Shows a bottom sheet where the user picks a gender from a radio group and saves it. The factory
 * stores a request key and the current gender code in the arguments. onCreate reads them back and
 * picks a dark or light rounded theme. onCreateView preselects the matching button and wires the
 * close and save buttons. Saving sends the chosen code to the shared profile view model, reports
 * it to the parent fragment manager under the request key, and then dismisses the sheet.
 */
package org.elvefen.profile.view.bottomsheets

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.radiobutton.MaterialRadioButton
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutGenderEditBottomSheetBinding
import org.thoughtcrime.securesms.util.BottomSheetUtil
import org.thoughtcrime.securesms.util.ThemeUtil

class GenderEditBottomSheet : BottomSheetDialogFragment(), KoinComponent {

    companion object {
        /**
         * Use this instead of the bare constructor, since onCreate reads both values from the
         * arguments under the keys request_key and gender_type.
         */
        fun create(
            requestKey: String,
            genderType: Int,
        ): GenderEditBottomSheet {
            val bottomSheet = GenderEditBottomSheet()
            val bundle = Bundle()
            bundle.putString("request_key", requestKey)
            bundle.putInt("gender_type", genderType)
            bottomSheet.arguments = bundle
            return bottomSheet
        }
    }

    /**
     * Koin resolves this lazily on first access, which happens only when save is tapped.
     */
    private val profileViewModel: MyProfileViewModel by inject()

    private var requestKey: String = ""
    /**
     * -1 matches the radio group's no-selection id, so the when below preselects nothing for it.
     */
    private var genderType: Int = -1

    private var binding: LayoutGenderEditBottomSheetBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments bundle is missing, these fall back to an empty key and -1. If the
        // bundle exists but lacks the key, getInt returns 0 instead.
        requestKey = arguments?.getString("request_key") ?: ""
        genderType = arguments?.getInt("gender_type") ?: -1
        setStyle(
            STYLE_NORMAL,
            if (ThemeUtil.isDarkTheme(requireContext())) {
                R.style.Theme_Signal_RoundedBottomSheet
            } else {
                R.style.Theme_Signal_RoundedBottomSheet_Light
            },
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The custom dialog swallows an IllegalStateException thrown by cancel, so a failing
        // cancel is ignored rather than propagated.
        return object : BottomSheetDialog(requireContext(), theme) {
            override fun cancel() {
                try {
                    super.cancel()
                } catch (e: IllegalStateException) {
                    /*no-op*/
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val b = LayoutGenderEditBottomSheetBinding.inflate(inflater, container, false)
        binding = b
        b.genderGroup.check(genderType)
        // Codes 1, 2 and 3 map to male, female and other. Any other value leaves the group as
        // check set it.
        when (genderType) {
            1 -> b.genderMale.isChecked = true
            2 -> b.genderFemale.isChecked = true
            3 -> b.genderOther.isChecked = true
        }
        b.close.setOnClickListener { dismiss() }
        // Save is enabled only while some button is checked. Its state before the first change
        // comes from the layout.
        b.genderGroup.setOnCheckedChangeListener { group, checkedId ->
            b.save.isEnabled = group.checkedRadioButtonId != -1
        }
        b.save.setOnClickListener {
            val checkedId = b.genderGroup.checkedRadioButtonId
            if (checkedId != -1) {
                val checkedButton: MaterialRadioButton = b.genderGroup.findViewById(checkedId)
                // Each button's tag must be set and hold a numeric string, otherwise the !! or
                // toInt throws. For example, a tag of "2" saves 2.
                val gender = checkedButton.tag!!.toString()
                profileViewModel.updateGender(gender.toInt())
                // The result reuses the birthday keys: is_birthday is false and birthday_date
                // holds the gender code as a Long, for example 2L.
                parentFragmentManager.setFragmentResult(
                    requestKey,
                    bundleOf("is_birthday" to false, "birthday_date" to gender.toLong()),
                )
                dismiss()
            }
        }
        return b.root
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Showing goes through BottomSheetUtil instead of the default DialogFragment show.
        BottomSheetUtil.show(manager, tag, this)
    }
}
