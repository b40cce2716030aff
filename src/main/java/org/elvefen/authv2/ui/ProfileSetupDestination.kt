/*
 * Hosts the profile setup screen and wires its photo actions to activity-result launchers supplied
 * by the caller, while auth state and other intents go through the view model. Picking asks the
 * content launcher for images; taking a photo goes through a camera permission check first.
 * pendingCameraUri is a MutableState owned by the caller and is only passed through to
 * launchCamera here.
 */
package org.elvefen.authv2.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2State

internal class ProfileSetupDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val authState: State<AuthV2State>,
    private val pendingCameraUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ProfileSetupScreen(
            state = authState.value,
            onIntent = viewModel::onIntent,
            onPickPhoto = { photoPickerLauncher.launch("image/*") },
            onTakePhoto = {
                requestCamera(
                    context = context,
                    cameraPermissionLauncher = cameraPermissionLauncher,
                    cameraLauncher = cameraLauncher,
                    pendingCameraUri = pendingCameraUri,
                )
            },
        )
    }
}

// Opens the camera when the permission is already granted, otherwise asks for it.
private fun requestCamera(
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUri: MutableState<Uri?>,
) {
    // Example: if permission is granted, the camera launches at once; if it is denied or was never
    // asked, only the permission request starts and this tap does not open the camera.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        launchCamera(context, cameraLauncher, pendingCameraUri)
    } else {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
