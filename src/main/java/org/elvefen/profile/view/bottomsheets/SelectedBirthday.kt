/*
 * Callback that reports a birthday date or a gender choice.
 */
package org.elvefen.profile.view.bottomsheets

interface SelectedBirthday {
    fun onBirthdayOrGenderSelected(isBirthday: Boolean = false, birthdayDate: Long = 0L)
}
