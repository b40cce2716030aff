/*
 * Triggers notifyObserver on profileData; the unsubscribe counterpart does exactly the same.
 */
package org.elvefen.profile.viewmodel

import org.elvefen.notifyObserver

internal fun ProfileViewModel.notifyProfileSubscribed() {
    profileData.notifyObserver()
}
