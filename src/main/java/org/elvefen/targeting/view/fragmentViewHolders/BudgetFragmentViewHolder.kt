/*
 * Binds the budget screen: two sliders, for daily money and for number of days, feed a running
 * total, a reach estimate from Config.calculate and the texts that show them. onData sets the
 * starting state from the server configs and installs listeners that keep money, days, totalSum,
 * totalSumText and totalPeople current. selectedBudget reads those fields, so it reflects the last
 * slider change. The two listeners also move each other's slider for low budgets.
 */
package org.elvefen.targeting.view.fragmentViewHolders

import android.annotation.SuppressLint

import org.elvefen.request.models.BudgetConfigsResponse
import org.elvefen.targeting.data.SelectedBudget
import org.elvefen.targeting.view.components.Config
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentSelectBudgetBinding

class BudgetFragmentViewHolder() {
    /**
     * The defaults for days and money apply when the configs omit dailyBudget or duration; in that
     * case the slider ranges keep their layout values.
     */
    private var totalPeople = ""
    private var days = 2f
    private var money = 40f
    private var totalSum = 0f
    private var totalSumText = ""

    @SuppressLint("SetTextI18n")
    fun onData(binding: FragmentSelectBudgetBinding, data: BudgetConfigsResponse?) {
        val context = binding.root.context

        // Removing the old listeners first means a repeat onData call doesn't stack listeners, and
        // the value changes made below don't run earlier listeners that captured earlier data.
        binding.moneySlider.clearOnChangeListeners()
        binding.daySlider.clearOnChangeListeners()


        data?.dailyBudget?.let {
            money = it.default ?: 40f
            binding.moneySlider.valueFrom = it.min ?: 20f
            binding.moneySlider.value = it.default ?: 40f
            binding.moneySlider.valueTo = it.max ?: 500f
        }
        data?.duration?.let {
            days = it.default ?: 2f
            binding.daySlider.valueFrom = it.min ?: 1f
            binding.daySlider.value = it.default ?: 2f
            binding.daySlider.valueTo = it.max ?: 30f
            totalSum = money * days
            // Only set when duration is present, so totalSumText stays empty until a slider moves
            // if duration is absent.
            totalSumText = when (it.default) {
                1f -> {
                    context.getString(R.string.tmt_to_one_day, totalSum, days)
                }

                2f, 3f, 4f -> {
                    context.getString(R.string.tmt_to_some_days, totalSum, days)
                }

                else -> {
                    context.getString(R.string.tmt_to_days, totalSum, days)
                }
            }
        }

        // Recomputed outside the block so the total also holds when duration is absent, e.g. the
        // defaults give 40 * 2 = 80.
        totalSum = money * days

        binding.budgetDayCount.text = context.getString(
            when (days) {
                1f -> R.string.tmt_to_one_day
                2f, 3f, 4f -> R.string.tmt_to_some_days
                else -> R.string.tmt_to_days
            },
            totalSum,
            days
        )
        binding.money.text = context.getString(R.string.tmt, money)
        // Each money change recomputes the total from the current days, then refreshes the reach
        // and both texts before snapping.
        binding.moneySlider.addOnChangeListener { slider, value, fromUser ->
            money = value
            totalSum = days * value
            binding.money.text = context.getString(R.string.tmt, value)
            // Reach uses the total truncated to Int, so 79.9 counts as 79; a missing coefficient
            // falls back to 1.2.
            totalPeople = Config
                .calculate(
                    totalSum.toInt(),
                    data?.coefficient ?: 1.2f
                )

            binding.peopleCount.text = totalPeople

            when (days) {
                1f -> {
                    binding.budgetDayCount.text =
                        context.getString(R.string.tmt_to_one_day, totalSum, days)
                    totalSumText = context.getString(R.string.tmt_to_one_day, totalSum, days)
                }

                2f, 3f, 4f -> {
                    binding.budgetDayCount.text =
                        context.getString(R.string.tmt_to_some_days, totalSum, days)
                    totalSumText = context.getString(R.string.tmt_to_some_days, totalSum, days)
                }

                else -> {
                    binding.budgetDayCount.text =
                        context.getString(R.string.tmt_to_days, totalSum, days)
                    totalSumText = context.getString(R.string.tmt_to_days, totalSum, days)
                }
            }

            // The step grows with the amount: a user drag to 137 snaps to (137 / 30).toInt() * 30
            // = 120. Setting slider.value here calls this listener again with fromUser false, so
            // the snap is not repeated.
            val stepPrice = when {
                value <= 100f -> 20f
                value <= 250f -> 30f
                else -> 50f
            }

            if (fromUser) slider.value = (value / stepPrice).toInt() * stepPrice

            // For short campaigns, money of 20, 40 or 60 moves the day slider to 3, 2 or 1, which
            // fires the day listener. That listener maps those days back to the same amounts, so
            // the two sliders settle.
            if (days <= 3f) {
                when (value) {
                    20f -> binding.daySlider.value = 3f
                    40f -> binding.daySlider.value = 2f
                    60f -> binding.daySlider.value = 1f
                }
            }
        }

        totalPeople = Config
            .calculate(
                totalSum.toInt(),
                data?.coefficient ?: 1.2f
            )

        binding.peopleCount.text = totalPeople
        binding.days.text = context.getString(
            when (days) {
                1f -> R.string.one_day
                2f, 3f, 4f -> R.string.some_days
                else -> R.string.days
            },
            days
        )
        // Mirrors the money listener, with days as the changed input.
        binding.daySlider.addOnChangeListener { slider, value, fromUser ->
            days = value
            totalSum = money * value
            totalPeople = Config
                .calculate(
                    totalSum.toInt(),
                    data?.coefficient ?: 1.2f
                )
            binding.peopleCount.text = totalPeople

            when (value) {
                1f -> {
                    binding.days.text = context.getString(R.string.one_day, days)
                    binding.budgetDayCount.text =
                        context.getString(R.string.tmt_to_one_day, totalSum, days)
                    totalSumText = context.getString(R.string.tmt_to_one_day, totalSum, days)
                }

                2f, 3f, 4f -> {
                    binding.days.text = context.getString(R.string.some_days, days)
                    binding.budgetDayCount.text =
                        context.getString(R.string.tmt_to_some_days, totalSum, days)
                    totalSumText = context.getString(R.string.tmt_to_some_days, totalSum, days)
                }

                else -> {
                    binding.days.text = context.getString(R.string.days, days)
                    binding.budgetDayCount.text =
                        context.getString(R.string.tmt_to_days, totalSum, days)
                    totalSumText = context.getString(R.string.tmt_to_days, totalSum, days)
                }
            }

            // User drags snap down: 11 gets step 2 and becomes 10, and 23 gets step 5 and becomes
            // 20.
            val stepDay = when {
                value <= 7f -> 1f
                value <= 15f -> 2f
                else -> 5f
            }
            if (fromUser) slider.value = (value / stepDay).toInt() * stepDay

            if (money <= 60) {
                when (value) {
                    1f -> {
                        binding.moneySlider.value = 60f
                    }

                    2f -> {
                        binding.moneySlider.value = 40f
                    }

                    3f -> {
                        binding.moneySlider.value = 20f
                    }
                }
            }
        }
    }

    /**
     * Snapshot of the fields as the listeners last left them; totalSumText is still empty if
     * duration was absent and no slider has moved.
     */
    fun selectedBudget() = SelectedBudget(
        money,
        days,
        totalSumText,
        totalPeople
    )
}
