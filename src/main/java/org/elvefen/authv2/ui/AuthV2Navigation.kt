/*
 * Runs the Compose UI for the auth flow. AuthV2Root collects the view model's state and draws a
 * NavHost whose screens send intents back to the view model. It registers activity-result
 * launchers for permissions, settings, gallery, camera, document pickers and transfer, and passes
 * them to the effect collector so view-model effects can start them. A LaunchedEffect keeps the
 * back stack in line with state.destination. Slide or fade transitions are chosen by a fixed depth
 * per route, and helper functions map auth permissions to manifest permissions and build a
 * FileProvider uri for camera shots.
 */
package org.elvefen.authv2.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.CountryCatalog
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthPermission
import org.elvefen.authv2.domain.AuthProfileAvatar
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.WelcomeAction

/**
 * The exiting screen of a forward move travels only full offset divided by this value, so with a
 * 1080 px width it moves 270 px while the new screen slides the full width.
 */
private const val AUTH_BACKGROUND_PARALLAX_DIVISOR: Int = 4
private const val AUTH_FALLBACK_FADE_DURATION_MS: Int = 140
private const val AUTH_SLIDE_DURATION_MS: Int = 280
private const val PREMIUM_SHEET_DISMISS_MILLIS: Long = 220L

/**
 * AuthV2Root draws only the background while the session is restoring and while main is opening;
 * otherwise it draws the screen for state.destination. The early return at restore comes before
 * every launcher and the effect collector, so none of them exists until restoring ends. Every
 * launcher result is sent back to the view model as an intent or through a direct callback.
 */
@Composable
internal fun AuthV2Root(
    viewModel: AuthCoordinatorViewModel,
    onFinish: () -> Unit,
    onOpenMain: () -> Unit,
    onStartSmsRetriever: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    // While main is opening, back presses are not caught here and fall through to the next
    // handler.
    BackHandler(enabled = !state.isOpeningMain) {
        viewModel.onIntent(AuthV2Intent.Back)
    }
    if (state.isBootstrapSessionRestoring) {
        AuthReferenceBackground(modifier = Modifier.fillMaxSize()) {}
        return
    }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The catalog is remembered without keys, so it keeps the locale read on first composition.
    val countries = remember { CountryCatalog.all(Locale.getDefault()) }
    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    // The settings screen returns no useful result, so both permissions are read again on return
    // and sent together.
    val permissionSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        viewModel.onIntent(
            AuthV2Intent.SyncPermissionStatus(
                context.hasAuthPermission(AuthPermission.NOTIFICATIONS),
                context.hasAuthPermission(AuthPermission.CONTACTS),
            ),
        )
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        viewModel.onIntent(AuthV2Intent.PermissionResult(AuthPermission.NOTIFICATIONS, granted))
    }
    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        viewModel.onIntent(AuthV2Intent.PermissionResult(AuthPermission.CONTACTS, granted))
    }
    // GetContent gives null on cancel, and then nothing is sent, so the current avatar stays.
    val avatarGalleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { selectedUri ->
        if (selectedUri != null) {
            viewModel.onIntent(AuthV2Intent.SelectAvatar(AuthProfileAvatar.LocalImage(selectedUri.toString())))
        }
    }
    // The fallback picker uses GetContent and the main picker uses OpenDocument, but both results
    // go through the same handler.
    val localBackupFallbackPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { selectedUri ->
        handleLocalBackupSelection(model = viewModel, context = context, selectedUri = selectedUri)
    }
    val localBackupPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { selectedUri ->
        handleLocalBackupSelection(model = viewModel, context = context, selectedUri = selectedUri)
    }
    // OpenDocumentTree gives null on cancel, which is reported separately from a chosen directory.
    val localBackupDirectoryPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri == null) {
            viewModel.onLocalBackupDirectorySelectionCancelled()
        } else {
            viewModel.onLocalBackupDirectorySelected(uri.toString())
        }
    }
    // rememberSaveable keeps the target uri if the activity is recreated while the camera app is
    // in front, so the result callback can still find it.
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val capturedUri = pendingCameraUri.value?.takeIf { success }
        // The avatar is set only when the capture succeeded and a target uri is pending; a failed
        // or cancelled capture sends nothing.
        if (capturedUri != null) {
            viewModel.onIntent(AuthV2Intent.SelectAvatar(AuthProfileAvatar.LocalImage(capturedUri.toString())))
        }
        // The uri is cleared in every case so a later result cannot reuse an old file.
        pendingCameraUri.value = null
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Once camera permission is granted, the capture starts at once; a denial does
            // nothing.
            launchCamera(context, cameraLauncher, pendingCameraUri)
        }
    }
    // Only RESULT_OK counts as success; a cancel or any other code reports false.
    val transferLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        viewModel.onIntent(AuthV2Intent.TransferFinished(result.resultCode == Activity.RESULT_OK))
    }

    // The collector gets this coroutine as its scope, so work it launches stops when the
    // composable leaves or the view model changes.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect(
            AuthV2EffectCollector(
                onFinish = onFinish,
                onOpenMain = onOpenMain,
                transferLauncher = transferLauncher,
                context = context,
                onStartSmsRetriever = onStartSmsRetriever,
                scope = this,
                focusManager = focusManager,
                keyboardController = keyboardController,
                viewModel = viewModel,
                notificationPermissionLauncher = notificationPermissionLauncher,
                contactsPermissionLauncher = contactsPermissionLauncher,
                permissionSettingsLauncher = permissionSettingsLauncher,
                localBackupPickerLauncher = localBackupPickerLauncher,
                localBackupFallbackPickerLauncher = localBackupFallbackPickerLauncher,
                localBackupDirectoryPickerLauncher = localBackupDirectoryPickerLauncher,
            )
        )
    }

    // This return comes after the effect collector is set up, so effects are still collected while
    // main is opening.
    if (state.isOpeningMain) {
        AuthReferenceBackground(modifier = Modifier.fillMaxSize()) {}
        return
    }

    // Each entry into PERMISSIONS re-reads both permissions, so grants made outside the flow show
    // up on that screen.
    LaunchedEffect(state.destination) {
        if (state.destination == AuthDestination.PERMISSIONS) {
            viewModel.onIntent(
                AuthV2Intent.SyncPermissionStatus(
                    context.hasAuthPermission(AuthPermission.NOTIFICATIONS),
                    context.hasAuthPermission(AuthPermission.CONTACTS),
                ),
            )
        }
    }

    // Keeps the navigation back stack in line with the destination held by the view model.
    LaunchedEffect(state.destination, currentEntry?.destination?.route) {
        // Before the NavHost has a current entry the route is null and nothing happens. For
        // example, a move from OTP to PHONE with PHONE on the stack pops back to it; a move to
        // BACKUP_SOURCE when it is not on the stack pushes it, and launchSingleTop stops a second
        // copy of the top entry.
        val currentRoute = currentEntry?.destination?.route
        if (currentRoute != null && currentRoute != state.destination.route) {
            val popped = navController.popBackStack(
                route = state.destination.route,
                inclusive = false,
            )
            if (!popped) {
                navController.navigate(state.destination.route) {
                    launchSingleTop = true
                }
            }
        }
    }

    // Forward and fallback transitions apply to navigate calls; popBackStack uses the pop
    // transitions, where the revealed screen appears with no animation and the removed one slides
    // out toward the end.
    NavHost(
        navController = navController,
        startDestination = state.destination.route,
        enterTransition = {
            if (isReverseAuthNavigation(initialState, targetState)) {
                authFallbackBackEnter()
            } else {
                authForwardEnter()
            }
        },
        exitTransition = {
            if (isReverseAuthNavigation(initialState, targetState)) {
                authFallbackBackExit()
            } else {
                authForwardExit()
            }
        },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { authBackExit() },
    ) {
        composable(AuthDestination.WELCOME.route) {
            // The welcome choice carries the current permission status, read at the moment of the
            // tap.
            AuthWelcomeScreen(
                onAction = { action -> selectWelcomeAction(viewModel, context, action) },
            )
        }
        composable(AuthDestination.PERMISSIONS.route) {
            AuthPermissionsScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.PHONE.route) {
            AuthPhoneScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.COUNTRY_PICKER.route) {
            AuthCountryPickerScreen(countries = countries, state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.OTP.route) {
            AuthOtpScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.ACCOUNT_BLOCKED.route) {
            AuthAccountBlockedScreen(state = state)
        }
        composable(AuthDestination.BACKUP_SOURCE.route) {
            AuthBackupSourceScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.BACKUP_DETAILS.route) {
            AuthBackupDetailsScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.BACKUP_PROGRESS.route) {
            AuthBackupProgressScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.BACKUP_COMPLETE.route) {
            AuthBackupCompleteScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.ACCOUNT_SETUP.route) {
            AuthAccountSetupScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.PASSKEY_CREATE.route) {
            AuthPasskeyCreateScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.GOOGLE_LINK.route) {
            AuthGoogleLinkScreen(state = state, onIntent = viewModel::onIntent)
        }
        composable(AuthDestination.PROFILE.route) {
            // The camera launches directly when permission is already held; otherwise the
            // permission request runs first and its callback starts the camera on a grant.
            AuthProfileScreen(
                state = state,
                onIntent = viewModel::onIntent,
                onPickFromGallery = { avatarGalleryLauncher.launch("image/*") },
                onTakePhoto = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        launchCamera(context, cameraLauncher, pendingCameraUri)
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
            )
        }
    }
}

/**
 * A null uri means the user cancelled. Otherwise a persistable read grant is tried; runCatching
 * swallows the SecurityException thrown for uris that offer no persistable grant, such as many
 * GetContent results, and the uri is forwarded either way.
 */
private fun handleLocalBackupSelection(
    model: AuthCoordinatorViewModel,
    context: Context,
    selectedUri: Uri?,
) {
    if (selectedUri == null) {
        model.onLocalBackupSelectionCancelled()
    } else {
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                selectedUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        model.onLocalBackupUriSelected(selectedUri.toString())
    }
}

/**
 * The uri is stored before the launch so the TakePicture callback, which returns only a Boolean,
 * knows which file was written.
 */
private fun launchCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUri: MutableState<Uri?>,
) {
    val photoUri = createAuthAvatarCameraUri(context)
    pendingCameraUri.value = photoUri
    launcher.launch(photoUri)
}

/**
 * Both permission checks run at tap time so the view model can decide the next step from the
 * current status.
 */
private fun selectWelcomeAction(
    model: AuthCoordinatorViewModel,
    context: Context,
    action: WelcomeAction,
) {
    model.onIntent(
        AuthV2Intent.SelectWelcomeAction(
            action,
            context.hasAuthPermission(AuthPermission.NOTIFICATIONS),
            context.hasAuthPermission(AuthPermission.CONTACTS),
        ),
    )
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.authForwardEnter(): EnterTransition {
    // The new screen slides in from the end toward the start over 280 ms.
    return slideIntoContainer(SlideDirection.Start, tween(AUTH_SLIDE_DURATION_MS))
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.authForwardExit(): ExitTransition {
    // The divisor in the offset lambda makes the old screen drift only part way, which gives a
    // parallax effect under the incoming screen.
    return slideOutOfContainer(
        SlideDirection.Start,
        tween(AUTH_SLIDE_DURATION_MS),
    ) { fullOffset -> fullOffset / AUTH_BACKGROUND_PARALLAX_DIVISOR }
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.authBackExit(): ExitTransition {
    // The screen slides its full width toward the end, mirroring a forward move.
    return slideOutOfContainer(SlideDirection.End, tween(AUTH_SLIDE_DURATION_MS))
}

private fun authFallbackBackEnter(): EnterTransition {
    // The fade is 140 ms, half the 280 ms slide, so back moves that are not pops settle sooner.
    return fadeIn(tween(AUTH_FALLBACK_FADE_DURATION_MS))
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.authFallbackBackExit(): ExitTransition {
    // The fade ends at 140 ms, while the slide runs on to 280 ms, so the old screen is gone before
    // its slide is done.
    return authBackExit() + fadeOut(tween(AUTH_FALLBACK_FADE_DURATION_MS))
}

private fun isReverseAuthNavigation(
    initial: NavBackStackEntry,
    target: NavBackStackEntry,
): Boolean {
    // If either route has no depth, the move is treated as forward. Equal depths also count as
    // forward.
    val initialDepth = authRouteDepth(initial.destination.route) ?: return false
    val targetDepth = authRouteDepth(target.destination.route) ?: return false
    return targetDepth < initialDepth
}

// Position of each auth screen in the flow; moving to a lower depth counts as going back.
private fun authRouteDepth(route: String?): Int? {
    return when (route) {
        AuthDestination.WELCOME.route -> 0
        AuthDestination.PERMISSIONS.route -> 1
        AuthDestination.PHONE.route -> 2
        AuthDestination.COUNTRY_PICKER.route -> 3
        AuthDestination.OTP.route -> 4
        // ACCOUNT_BLOCKED and BACKUP_SOURCE share depth 5, so moving between them always uses
        // forward transitions.
        AuthDestination.ACCOUNT_BLOCKED.route, AuthDestination.BACKUP_SOURCE.route -> 5
        AuthDestination.BACKUP_DETAILS.route -> 6
        AuthDestination.BACKUP_PROGRESS.route -> 7
        AuthDestination.BACKUP_COMPLETE.route -> 8
        AuthDestination.ACCOUNT_SETUP.route -> 9
        AuthDestination.PASSKEY_CREATE.route -> 10
        AuthDestination.GOOGLE_LINK.route -> 11
        AuthDestination.PROFILE.route -> 12
        else -> null
    }
}

internal fun Context.hasAuthPermission(permission: AuthPermission): Boolean {
    val manifestPermission = manifestPermission(permission)
    // A permission with no manifest entry counts as granted. For example, NOTIFICATIONS below API
    // 33 is always true.
    return manifestPermission == null ||
        ContextCompat.checkSelfPermission(this, manifestPermission) == PackageManager.PERMISSION_GRANTED
}

internal fun manifestPermission(permission: AuthPermission): String? {
    return when (permission) {
        AuthPermission.NOTIFICATIONS -> {
            // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU). Older versions need no
            // runtime grant, so null is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.POST_NOTIFICATIONS
            } else {
                null
            }
        }

        AuthPermission.CONTACTS -> Manifest.permission.READ_CONTACTS
    }
}

private fun createAuthAvatarCameraUri(context: Context): Uri {
    // requireNotNull throws IllegalArgumentException when external storage is not available.
    val photoDirectory = requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
    // createTempFile adds a unique part to the name, so each capture gets a new file in that
    // directory.
    val photoFile = File.createTempFile("auth-v2-avatar-", ".jpg", photoDirectory)
    // getUriForFile throws IllegalArgumentException unless a FileProvider with the authority
    // "<packageName>.fileprovider" is set up to cover this directory.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
}
