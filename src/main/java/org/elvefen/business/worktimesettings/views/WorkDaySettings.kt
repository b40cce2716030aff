/*
 * Edits one weekday's working hours in a Fragment. The day key comes from the fragment arguments,
 * and the activity's shared BusinessViewModel state drives a status switch and a list of time
 * slots. An observer pushes that state into the views. Switch toggles, add and remove clicks go
 * back to the view model, while the time picker edits slot objects in place. When the view is
 * destroyed, the day's status and its non-overlapping slots are sent back through updateWorkTime.
 * viewModel and adapter are set in onViewCreated, so every path that uses them must run after it.
 */
package org.elvefen.business.worktimesettings.views

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.WorkTimeSettingsState
import org.elvefen.business.worktimesettings.adapters.OnTimeSlotClickListener
import org.elvefen.business.worktimesettings.adapters.WorkDayAdapter
import org.elvefen.request.models.TimeSlot
import org.elvefen.request.models.WeekDay
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.FragmentWorkTimeSettingsBinding

class WorkDaySettings : Fragment(), OnTimeSlotClickListener {

    /**
     * Holds the view binding only from onCreateView until the view is destroyed; the binding
     * getter throws a NullPointerException outside that window.
     */
    private var _binding: FragmentWorkTimeSettingsBinding? = null
    private val binding
        get() = _binding!!

    private lateinit var viewModel: BusinessViewModel
    private lateinit var adapter: WorkDayAdapter

    private var isChecked: Boolean? = null

    /**
     * With no "currentDay" argument this is empty and matches no day branch below, so every
     * per-day lookup falls to its else case.
     */
    private val currentDay by lazy {
        arguments?.getString("currentDay") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWorkTimeSettingsBinding.inflate(inflater, container, false)
        setupToolbar()
        return binding.root
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationOnClickListener { findNavController().popBackStack() }
            // Only lowercase English keys get a localized title; any other key, such as "Monday",
            // is shown exactly as given.
            title = when(currentDay){
                "saturday" -> context.getString(R.string.saturday)
                "friday" -> context.getString(R.string.friday)
                "monday" -> context.getString(R.string.monday)
                "tuesday" -> context.getString(R.string.tuesday)
                "sunday" -> context.getString(R.string.sunday)
                "wednesday" -> context.getString(R.string.wednesday)
                "thursday" -> context.getString(R.string.thursday)
                else -> currentDay
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shares the activity's view model, so the cast throws ClassCastException if the fragment
        // is hosted by any other activity.
        viewModel = (requireActivity() as AppSettingsActivity).viewModel
        adapter = WorkDayAdapter(this)
        // The observer also sets the switch, which fires this listener; updateStatus compares with
        // the stored state so that echo does not call setStatusForDay a second time.
        binding.status.setOnCheckedChangeListener { _, isChecked ->
            checkStatus(isChecked)
            updateStatus(isChecked)
        }
        setupRecyclerView()
        setupAddTimeButton()
    }

    private fun updateStatus(isChecked: Boolean) {
        val statusMatch = (viewModel.state.value as? WorkTimeSettingsState)?.let { state ->

            when (currentDay) {
                "saturday" -> state.saturday ?: false
                "friday" -> state.friday ?: false
                "monday" -> state.monday ?: false
                "tuesday" -> state.tuesday ?: false
                "sunday" -> state.sunday ?: false
                "wednesday" -> state.wednesday ?: false
                "thursday" -> state.thursday ?: false
                else -> false
            }
        }

        // statusMatch is null when the state is not a WorkTimeSettingsState, so in that case every
        // toggle is forwarded.
        if (isChecked != statusMatch)
            viewModel.setStatusForDay(currentDay, isChecked)
    }

    private fun setupRecyclerView() {
        binding.recycler.adapter = adapter
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        with(viewModel) {
            // Bound to the view lifecycle so updates stop once the binding is cleared.
            state.observe(viewLifecycleOwner) { state ->
                if (state != null) {

                    // A day with no workTimes entry keeps whatever items the adapter already had.
                    // Otherwise the list is fully replaced: with 3 old and 2 new slots, items 0–3
                    // are removed and items 0–2 are inserted.
                    state.workTimes?.get(currentDay)?.let {
                        val p = adapter.items.size
                        adapter.items.clear()
                        adapter.items.addAll(it)
                        adapter.notifyItemRangeRemoved(0, p)
                        adapter.notifyItemRangeInserted(0, it.size)
                    }
                }

                binding.status.isChecked = when (currentDay) {
                    "saturday" -> state.saturday ?: false
                    "friday" -> state.friday ?: false
                    "monday" -> state.monday ?: false
                    "tuesday" -> state.tuesday ?: false
                    "sunday" -> state.sunday ?: false
                    "wednesday" -> state.wednesday ?: false
                    "thursday" -> state.thursday ?: false
                    else -> false
                }

                // Runs after the switch is set, so an inactive day hides its slots.
                binding.recycler.visibility =
                    if (binding.status.isChecked) View.VISIBLE else View.GONE
            }
        }
    }

    private fun setupAddTimeButton() {
        binding.addTime.setOnClickListener {
            // New slots can only be added while the day is switched on.
            if (binding.status.isChecked) {
                viewModel.addWorkTime(currentDay)
            }
        }
    }

    override fun onTimeClick(position: Int, isStartTime: Boolean) {
        // The picker follows the device's 12/24-hour setting and always opens at 12:00, not at the
        // slot's current time.
        val is24HourFormat = DateFormat.is24HourFormat(requireContext())
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(if (is24HourFormat) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
            .setHour(12)
            .setMinute(0)
            .setTitleText(getString(R.string.select_time))
            .setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
            .build()

        picker.show(parentFragmentManager, "picker")

        picker.addOnPositiveButtonClickListener {
            // Stored as zero-padded 24-hour text whatever the display mode, so 9:05 PM becomes
            // "21:05"; Locale.US keeps the digits ASCII.
            val t = String.format(Locale.US, "%02d:%02d", picker.hour, picker.minute)
            // The slot at the clicked position is changed directly on the adapter's object, not
            // through the view model.
            val timeInfo = adapter.items[position]
            if (isStartTime)
                timeInfo.startTime = t
            else
                timeInfo.endTime = t
            adapter.notifyItemChanged(position)
        }
    }

    private fun checkStatus(value: Boolean) {
        isChecked = value
    }

    override fun removeWorkTime(position: Int) {
        viewModel.removeWorkTime(currentDay, position)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        val isChecked = if (binding.status.isChecked) "active" else "inactive"
        val daySettings = (viewModel.state.value as? WorkTimeSettingsState)?.workTimes?.get(currentDay)
        val slots = filterOverlappingTimeSlots(daySettings)

        // Runs on every view teardown, including back navigation. Slots come from view model
        // state, and a missing state or day yields an empty list.
        viewModel.updateWorkTime(WeekDay(isChecked,currentDay, slots))
    }

    // Sorts slots by start time and drops every slot that starts before the last kept slot ends.
    private fun filterOverlappingTimeSlots(slots: List<TimeSlot>?): List<TimeSlot> {
        // parse throws ParseException for text outside this pattern, which includes a null time
        // rendered as "null".
        val timeFormatter = SimpleDateFormat("HH:mm")

        val sorted = slots?.sortedBy {
            timeFormatter.parse("${it.startTime}")
        }

        val nonOverlapping = mutableListOf<TimeSlot>()
        var currentEnd: Date? = null

        sorted?.forEach { slot ->
            val startTime = timeFormatter.parse("${slot.startTime}")
            val endTime = timeFormatter.parse("${slot.endTime}")

            // Slots that only touch are kept. For example, 09:00–12:00, 11:00–13:00 and
            // 12:00–14:00 keep the first and third slots; dropped slots never move currentEnd.
            if (startTime != null && (currentEnd == null || startTime >= currentEnd)) {
                nonOverlapping.add(slot)
                currentEnd = endTime
            }
        }

        return nonOverlapping
    }

}
