/*
 * Callback from a work time row for time taps and slot removal.
 */
package org.elvefen.business.worktimesettings.adapters

interface OnTimeSlotClickListener {
    fun onTimeClick(position: Int, isStartTime: Boolean)
    fun removeWorkTime(position: Int)
}
