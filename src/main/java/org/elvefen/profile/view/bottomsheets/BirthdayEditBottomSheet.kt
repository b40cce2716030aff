/*
 * Shows a bottom sheet with a date picker for choosing a birthday and reports the choice in two
 * ways. create stores a request key and a birthday in seconds in the arguments. onCreate reads
 * them before onCreateView builds the picker, which is why the picker's starting date depends on
 * that order. Each picker change updates selectedDateInMillis. Saving posts that value as a
 * fragment result in milliseconds and passes it to the injected view model in seconds.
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
import com.ozcanalasalvar.datepicker.view.datepicker.DatePicker
import java.util.Calendar
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutBirthdayEditBottomSheetBinding
import org.thoughtcrime.securesms.util.BottomSheetUtil
import org.thoughtcrime.securesms.util.ThemeUtil

class BirthdayEditBottomSheet : BottomSheetDialogFragment(), KoinComponent {

    private lateinit var binding: LayoutBirthdayEditBottomSheetBinding
    private val profileViewModel: MyProfileViewModel by inject()
    /**
     * Key under which the save result is posted to the parent fragment manager; it is empty if the
     * arguments lack one.
     */
    private var requestKey: String = ""
    /**
     * Birthday in seconds since the epoch, as passed to create; 0 means none was given, so a real
     * value of 0 also falls back to the default.
     */
    private var birthdayDate: Long = 0
    /**
     * Starts as the initial date, so pressing Save without touching the picker still sends that
     * date.
     */
    private var selectedDateInMillis: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestKey = arguments?.getString("request_key") ?: ""
        birthdayDate = arguments?.getLong("birthday_date") ?: 0
        val style = if (ThemeUtil.isDarkTheme(requireContext())) {
            R.style.Theme_Signal_RoundedBottomSheet
        } else {
            R.style.Theme_Signal_RoundedBottomSheet_Light
        }
        setStyle(STYLE_NORMAL, style)
    }

    /**
     * Uses the theme chosen in onCreate and overrides cancel to swallow an IllegalStateException
     * from the superclass, so that exception never leaves cancel.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = object : BottomSheetDialog(requireContext(), theme) {
        override fun cancel() {
            try {
                super.cancel()
            } catch (e: IllegalStateException) {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LayoutBirthdayEditBottomSheetBinding.inflate(inflater, container, false)
        setupDatePicker()
        setupListeners()
        return binding.root
    }

    private fun setupDatePicker() {
        // Initialize with 18 years ago or the provided birthday date
        val calendar = if (birthdayDate == 0L) {
            Calendar.getInstance().apply {
                // Set default to 18 years ago
                add(Calendar.YEAR, -18)
            }
        } else {
            Calendar.getInstance().apply {
                // For example, 1,000,000 seconds becomes 1,000,000,000 milliseconds.
                timeInMillis = birthdayDate * 1000 // Convert timestamp to milliseconds
            }
        }

        selectedDateInMillis = calendar.timeInMillis

        binding.datePicker.apply {
            // Set the initial date using timestamp
            setDate(calendar.timeInMillis)

            // Set date change listener
            setDateChangeListener(object : DatePicker.DateChangeListener {
                override fun onDateChanged(selectedDate: Long, day: Int, month: Int, year: Int) {
                    selectedDateInMillis = selectedDate
                    // Save is re-evaluated only here: it turns off for any future date, such as
                    // tomorrow, and turns back on for a past or current date. Before the first
                    // change, its state comes from the layout.
                    binding.save.isEnabled = selectedDateInMillis <= System.currentTimeMillis()
                }
            })
        }
    }

    private fun setupListeners() {
        binding.close.setOnClickListener {
            dismiss()
        }

        binding.save.setOnClickListener {
            parentFragmentManager.setFragmentResult(
                requestKey,
                bundleOf(
                    "is_birthday" to true,
                    "birthday_date" to selectedDateInMillis
                )
            )
            // Integer division drops the sub-second part, so 1,000,000,999 ms is stored as
            // 1,000,000 s.
            profileViewModel.updateBirthDay(selectedDateInMillis/1000)
            dismiss()
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        BottomSheetUtil.show(manager, tag, this)
    }

    companion object {
        /**
         * birthdayDate is in seconds; the default of 0 makes the picker open eighteen years before
         * now.
         */
        fun create(requestKey: String, birthdayDate: Long = 0): BirthdayEditBottomSheet {
            return BirthdayEditBottomSheet().apply {
                arguments = bundleOf(
                    "request_key" to requestKey,
                    "birthday_date" to birthdayDate
                )
            }
        }
    }
}
