/*
 * Checks whether a Google Play launch is possible before calling googlePlay.launch for the record.
 */
package org.elvefen.payment.v2.domain

import android.app.Activity
import org.elvefen.payment.v2.data.SelfGooglePlayFailure
import org.elvefen.payment.v2.data.SelfGooglePlayLaunchResult

internal suspend fun DefaultSelfPaymentSession.resolveGooglePlayLaunch(
    canLaunch: () -> Boolean,
    activity: Activity,
    localId: String,
): SelfGooglePlayLaunchResult {
    // If canLaunch returns false, googlePlay is never called and SERVICE_UNAVAILABLE is reported
    // as a Failure.
    if (!canLaunch()) {
        return SelfGooglePlayLaunchResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE)
    }
    return googlePlay.launch(activity, localId)
}
