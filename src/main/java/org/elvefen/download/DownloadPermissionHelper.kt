package org.elvefen.download

import android.Manifest
import android.app.Activity
import android.os.Build
import android.widget.Toast
import org.thoughtcrime.securesms.permissions.Permissions

/** Asks for the permission that saving to the gallery needs, where the system still asks for one. */
object DownloadPermissionHelper {
    /**
     * Runs [onGranted] once media may be written to the gallery: at once from Android 10 on (no
     * permission is needed to add media there), otherwise after the storage permission is granted.
     */
    @JvmStatic
    fun requestIfNeeded(activity: Activity, onGranted: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onGranted()
            return
        }
        Permissions.with(activity)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .ifNecessary()
            .onAllGranted { onGranted() }
            .onAnyDenied {
                Toast.makeText(activity, org.thoughtcrime.securesms.R.string.permission_denied, Toast.LENGTH_SHORT).show()
            }
            .execute()
    }
}
