/*
 * Builds the business work-hours settings screen from a BusinessViewModel taken from the hosting
 * AppSettingsActivity. When account info arrives, a schedule from the server seeds the view
 * model's state only if it holds no work times yet, and a missing time zone is replaced by the
 * device zone and sent back. Each emission of the view model's state rebuilds the whole list: a
 * master switch, seven day rows shown only while that switch is on, and a time-zone row. Switch
 * changes update local state first and then send a WeekDay update, and slot summaries mark
 * clashing ranges in the alert color.
 */
package org.elvefen.business.worktimesettings.views

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import java.time.LocalTime
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.WorkTimeSettingsState
import org.elvefen.request.models.TimeSlot
import org.elvefen.request.models.TimeZone
import org.elvefen.request.models.WeekDay
import org.elvefen.request.models.WorkSchedule
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLConfiguration
import org.thoughtcrime.securesms.components.settings.DSLSettingsFragment
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

class WorkTimeSettingsFragment : DSLSettingsFragment(
    R.string.work_time_settings
) {
    /**
     * Held by the hosting activity rather than this fragment, so its state outlives this screen's
     * views; the cast that fetches it fails under any other host activity.
     */
    private lateinit var viewModel: BusinessViewModel
    private var loadingDialog: AlertDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = (requireActivity() as AppSettingsActivity).viewModel
        observeWorkSchedule()
    }

    private fun observeWorkSchedule() {
        // Runs on each account-info emission while the view lifecycle lives; null info skips
        // seeding and counts as having no time zone, so it also triggers the device-zone update
        // below.
        viewModel.businessAccountInfo.observe(viewLifecycleOwner) { businessAccountInfo ->
            val isWorkTimesEmpty = viewModel.state.value?.workTimes.isNullOrEmpty()

            // Seeding only an empty store keeps slots already edited in this session from being
            // replaced by a later emission.
            if (isWorkTimesEmpty) {
                businessAccountInfo?.workSchedule?.let { handleWorkSchedule(it) }
            }

            val timezone = businessAccountInfo?.workSchedule?.timezone
            // A null or empty stored name counts as missing. The device zone is then both shown
            // and sent as an update, with gmt built from the current offset, e.g. "UTC+03:00"; a
            // zero offset gives "UTC+00:00".
            if (timezone?.name.isNullOrEmpty()) {
                // No stored time zone: fall back to the device's zone
                viewModel.setTimezone(localTimeZone())
                viewModel.updateTimeZone(
                    TimeZone(name = localTimeZone(), offset = "UTC${localOffset()}")
                )
            } else {
                // A stored name is written to the state on every emission, not only the first.
                timezone?.name?.let { viewModel.setTimezone(it) }
            }
        }
    }

    private fun handleWorkSchedule(schedule: WorkSchedule) {
        // Only the exact strings active and inactive change the master status; any other value, or
        // null, leaves the current status as it is.
        when (schedule.workTime) {
            "active" -> {
                viewModel.setStatus(true)
                viewModel.enableWorkTime()
            }

            "inactive" -> {
                viewModel.setStatus(false)
                viewModel.disableWorkTime()
            }
        }

        // Each day's status is applied even when it has no slots, and any status other than
        // active, null included, turns the day off. Days with a null key or an empty slot list
        // store nothing, so whatever the store held for them stays.
        schedule.weekDays?.forEach { day ->
            val isActive = day.status == "active"
            viewModel.setStatusForDay(day.day.toString(), isActive)

            val dayKey = day.day ?: return@forEach
            val slots = day.slots?.takeIf { it.isNotEmpty() } ?: return@forEach

            viewModel.updateWorkTimeStore(dayKey, slots)
        }
    }

    override fun bindAdapter(adapter: MappingAdapter) {
        // Assigned here as well, so the lateinit field is set even if this runs before
        // onViewCreated reaches its own assignment.
        viewModel = (requireActivity() as AppSettingsActivity).viewModel
        // Every state emission replaces the whole list; the state is taken as non-null.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            adapter.submitList(getConfiguration(state!!).toMappingModelList())
        }
    }

    private fun getConfiguration(state: WorkTimeSettingsState): DSLConfiguration {
        return configure {
            // The click lambda captures the state this list was built from, so !state.status is
            // the new value. A WeekDay with no day and no slots carries only the overall status.
            switchSinglePref(
                title = DSLSettingsText.from(getString(R.string.work_time)),
                isChecked = state.status,
                onClick = {
                    viewModel.setStatus(!state.status)
                    val status = if (!state.status) {
                        viewModel.enableWorkTime()
                        "active"
                    } else {
                        viewModel.disableWorkTime()
                        "inactive"
                    }

                    viewModel.updateWorkTimeStatus(WeekDay(status, null, null))
                }
            )

            // Day rows exist only while work time is on; turning it off removes them from the list
            // but leaves their per-day flags and slots in the state.
            if (state.status) {

                dividerPref()
                // Every day row follows one pattern: the summary comes from that day's slots under
                // its lowercase key, where a missing key reads as no slots; the switch updates the
                // local day flag and then sends a WeekDay for that day; a tap opens the day editor
                // with the key under currentDay.
                switchSinglePrefWorkTime(
                    title = DSLSettingsText.from(getString(R.string.monday)),
                    summary = DSLSettingsText.from(
                        getFormattedTimeSummary(state.workTimes["monday"] ?: emptyList())
                    ),
                    isChecked = state.monday,
                    onCheckChange = { checked ->
                        viewModel.setStatusForDay("monday", checked)
                        val status = if (checked) "active" else "inactive"

                        viewModel.updateWorkTimeStatus(WeekDay(status, "monday", null))
                    },
                    onClick = {
                        findNavController().navigate(
                            R.id.action_work_time_settings_to_work_day,
                            bundleOf("currentDay" to "monday")
                        )
                    }
                )

                switchPrefWorkDay(
                    title = DSLSettingsText.from(getString(R.string.tuesday)),
                    summary = DSLSettingsText.from(
                        getFormattedTimeSummary(state.workTimes["tuesday"] ?: emptyList())
                    ),
                    isChecked = state.tuesday,
                    onCheckChange = { checked ->
                        viewModel.setStatusForDay("tuesday", checked)
                        val status = if (checked) "active" else "inactive"

                        viewModel.updateWorkTimeStatus(WeekDay(status, "tuesday", null))
                    },
                    onClick = {
                        findNavController().navigate(
                            R.id.action_work_time_settings_to_work_day,
                            bundleOf("currentDay" to "tuesday")
                        )
                    }
                )

                switchPrefWorkDay(
                    title = DSLSettingsText.from(getString(R.string.wednesday)),
                    summary = DSLSettingsText.from(
                        getFormattedTimeSummary(state.workTimes["wednesday"] ?: emptyList())
                    ),
                    isChecked = state.wednesday,
                    onCheckChange = { checked ->
                        viewModel.setStatusForDay("wednesday", checked)
                        val status = if (checked) "active" else "inactive"

                        viewModel.updateWorkTimeStatus(WeekDay(status, "wednesday", null))
                    },
                    onClick = {
                        findNavController().navigate(
                            R.id.action_work_time_settings_to_work_day,
                            bundleOf("currentDay" to "wednesday")
                        )
                    }
                )

                switchPrefWorkDay(
                    title = DSLSettingsText.from(getString(R.string.thursday)),
                    summary = DSLSettingsText.from(
                        getFormattedTimeSummary(state.workTimes["thursday"] ?: emptyList())
                    ),
                    isChecked = state.thursday,
                    onCheckChange = { checked ->
                        viewModel.setStatusForDay("thursday", checked)
                        val status = if (checked) "active" else "inactive"

                        viewModel.updateWorkTimeStatus(WeekDay(status, "thursday", null))
                    },
                    onClick = {
                        findNavController().navigate(
                            R.id.action_work_time_settings_to_work_day,
                            bundleOf("currentDay" to "thursday")
                        )
                    }
                )

                switchPrefWorkDay(
                    title = DSLSettingsText.from(getString(R.string.friday)),
                    summary = DSLSettingsText.from(
                        getFormattedTimeSummary(state.workTimes["friday"] ?: emptyList())
                    ),
                    isChecked = state.friday,
                    onCheckChange = { checked ->
                        viewModel.setStatusForDay("friday", checked)
                        val status = if (checked) "active" else "inactive"

                        viewModel.updateWorkTimeStatus(WeekDay(status, "friday", null))
                    },
                    onClick = {
                        findNavController().navigate(
                            R.id.action_work_time_settings_to_work_day,
                            bundleOf("currentDay" to "friday")
                        )
                    }
                )

                switchPrefWorkDay(
                    title = DSLSettingsText.from(getString(R.string.saturday)),
                    summary = DSLSettingsText.from(
                        getFormattedTimeSummary(state.workTimes["saturday"] ?: emptyList())
                    ),
                    isChecked = state.saturday,
                    onCheckChange = { checked ->
                        viewModel.setStatusForDay("saturday", checked)
                        val status = if (checked) "active" else "inactive"
                        viewModel.updateWorkTimeStatus(WeekDay(status, "saturday", null))
                    },
                    onClick = {
                        findNavController().navigate(
                            R.id.action_work_time_settings_to_work_day,
                            bundleOf("currentDay" to "saturday")
                        )
                    }
                )

                switchLastPrefWorkDay(
                    title = DSLSettingsText.from(getString(R.string.sunday)),
                    summary = DSLSettingsText.from(
                        getFormattedTimeSummary(state.workTimes["sunday"] ?: emptyList())
                    ),
                    isChecked = state.sunday,
                    onCheckChange = { checked ->
                        viewModel.setStatusForDay("sunday", checked)
                        val status = if (checked) "active" else "inactive"

                        viewModel.updateWorkTimeStatus(WeekDay(status, "sunday", null))
                    },
                    onClick = {
                        findNavController().navigate(
                            R.id.action_work_time_settings_to_work_day,
                            bundleOf("currentDay" to "sunday")
                        )
                    }
                )
            }

            // Added whether or not the day rows are shown, so it separates either the master
            // switch or the Sunday row from the time-zone row.
            dividerPref()
            // The summary falls back to the device zone while the state has none, for example
            // before the first account info arrives. The sheet is shown on the parent fragment
            // manager under the tag BOTTOM.
            clickSinglePrefWithEndText(
                title = DSLSettingsText.from(getString(R.string.time_zone)),
                summary = DSLSettingsText.from(state.timezone ?: localTimeZone()),
                onClick = {
                    val setTimeZoneBottomSheet = SetTimeZoneBottomSheet.create()
                    setTimeZoneBottomSheet.show(parentFragmentManager, "BOTTOM")
                }
            )
        }
    }

    /**
     * Gives a region ID such as Europe/Berlin, or a fixed-offset ID when the system default is
     * itself an offset.
     */
    private fun localTimeZone(): String {
        return java.time.ZoneId.systemDefault().id
    }

    /**
     * ZoneOffset IDs read like +03:00 but are just Z at zero, so Z is mapped to keep the UTC
     * prefix form uniform. The offset is taken at this instant, so it reflects the current
     * daylight-saving state.
     */
    private fun localOffset(): String {
        return java.time.ZonedDateTime.now(java.time.ZoneId.systemDefault()).offset.id
            .let { if (it == "Z") "+00:00" else it }
    }

    /**
     * An empty list reads as the everyDay text in the primary color. Otherwise, slots are joined
     * with a comma and space in list order, each with its own color span. Example: 09:00-12:00,
     * 11:00-13:00, 14:00-15:00 shows the first two in the alert color and the third in the primary
     * color.
     */
    private fun getFormattedTimeSummary(times: List<TimeSlot>): SpannableStringBuilder {
        if (times.isEmpty()) {
            return SpannableStringBuilder(getString(R.string.everyDay)).apply {
                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(requireContext(), R.color.signal_colorPrimary)
                    ),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        val builder = SpannableStringBuilder()
        // Parsing keeps list positions, with null for unreadable slots, so indices from the
        // overlap search line up with indices in times.
        val parsedTimes = times.map { parseTimeSlot(it) }
        val overlappingIndices = findOverlappingTimeIndices(parsedTimes)

        times.forEachIndexed { index, time ->
            if (index > 0) builder.append(", ")

            // The span starts after the separator, so the comma stays uncolored. The text uses the
            // raw strings rather than the parsed times, so an unparsable slot still shows as
            // written, in the primary color.
            val startIndex = builder.length
            builder.append("${time.startTime}-${time.endTime}")

            val color = if (overlappingIndices.contains(index)) {
                ContextCompat.getColor(requireContext(), R.color.signal_alert_primary)
            } else {
                ContextCompat.getColor(requireContext(), R.color.signal_colorPrimary)
            }

            builder.setSpan(
                ForegroundColorSpan(color),
                startIndex,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return builder
    }

    /**
     * LocalTime.parse expects ISO local time such as 09:00 or 09:00:30, after trim removes
     * surrounding blanks. A null or malformed value throws, and the slot becomes null, which keeps
     * it out of the overlap checks.
     */
    private fun parseTimeSlot(slot: TimeSlot): Pair<LocalTime, LocalTime>? {
        return try {
            Pair(
                LocalTime.parse(slot.startTime?.trim()),
                LocalTime.parse(slot.endTime?.trim())
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Checks each unordered pair once, with j after i, so n slots take n(n-1)/2 comparisons. Both
     * members of a clashing pair are marked, and a slot that clashes with several others appears
     * once in the set.
     */
    private fun findOverlappingTimeIndices(times: List<Pair<LocalTime, LocalTime>?>): Set<Int> {
        val overlaps = mutableSetOf<Int>()

        for (i in times.indices) {
            val current = times[i] ?: continue

            for (j in i + 1 until times.size) {
                val other = times[j] ?: continue

                if (isOverlapping(current, other)) {
                    overlaps.add(i)
                    overlaps.add(j)
                }
            }
        }
        return overlaps
    }

    private fun isOverlapping(range1: Pair<LocalTime, LocalTime>, range2: Pair<LocalTime, LocalTime>): Boolean {
        val (start1, end1) = range1
        val (start2, end2) = range2

        // Needed for zero-length ranges: two identical 10:00-10:00 slots fail the strict test
        // below, since 10:00 < 10:00 is false.
        if (start1 == start2 && end1 == end2) return true

        // Strict comparisons treat ranges as half-open, so touching slots like 09:00-12:00 and
        // 12:00-13:00 don't overlap, while 09:00-12:00 and 11:59-13:00 do.
        return start1 < end2 && start2 < end1
    }
}
