/*
 * Exposes the selected guest's ActivitiesModel as a nullable value.
 */
package org.elvefen.guests.views

import org.elvefen.request.models.ActivitiesModel

interface GuestProvider {
    val selectedGuest: ActivitiesModel?
}
