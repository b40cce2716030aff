/*
 * Triggers notifyObserver on profileData, identical to the subscribe counterpart.
 */
package org.elvefen.profile.viewmodel

import org.elvefen.notifyObserver

internal fun ProfileViewModel.notifyProfileUnsubscribed() {
    profileData.notifyObserver()
}
