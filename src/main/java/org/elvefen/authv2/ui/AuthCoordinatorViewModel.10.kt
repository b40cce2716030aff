package org.elvefen.authv2.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.AuthV2ProfileAvatarSubmission
import org.elvefen.authv2.data.AuthV2ProfileFinalizationResult
import org.elvefen.authv2.data.AuthV2ProfileFinalizer
import org.elvefen.authv2.data.AuthV2ProfileSubmission
import org.elvefen.authv2.data.CloudBackupInspectionResult
import org.elvefen.authv2.data.LocalBackupInspectionResult
import org.elvefen.authv2.domain.AuthAccountFinalizationStatus
import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupSource
import org.elvefen.authv2.domain.AuthCheckpoint
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthMethodsDiscoveryStatus
import org.elvefen.authv2.domain.AuthProfileAvatar
import org.elvefen.authv2.domain.AuthProfileFinalizationStatus
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.signal.core.util.logging.Log

class AuthCoordinatorViewModel(
  private val savedStateHandle: SavedStateHandle,
  private val profileFinalizer: AuthV2ProfileFinalizer? = null
) : ViewModel() {
  internal val mutableState = MutableStateFlow(AuthV2State())
  val state: StateFlow<AuthV2State> = mutableState
  /**
   * trySend never suspends. If the buffer is full, the effect is not delivered.
   */
  internal val effectChannel = Channel<AuthV2Effect>(Channel.BUFFERED)

  private var backupCatalogJob: Job? = null
  private var profileFinalizationJob: Job? = null

  // Opens Main once the last credential offer is no longer pending and the existing account is ready.
  private fun openMainAfterLastCredentialOffer(before: AuthV2State, after: AuthV2State) {
    val completedCredentialOffer = (before.destination == AuthDestination.PASSKEY_CREATE && before.shouldOfferPasskeyCreation) ||
      (before.destination == AuthDestination.GOOGLE_LINK && before.shouldOfferGoogleLink)
    // The reducer kept the same offer screen, so nothing else navigated away. Main is opened from
    // here instead.
    val updatedCredentialOfferRemains = completedCredentialOffer && before.destination == after.destination
    val existingAccountReady = after.isExistingAccountReadyForMain()

    if (completedCredentialOffer && updatedCredentialOfferRemains && existingAccountReady && !after.shouldOfferPasskeyCreation && !after.shouldOfferGoogleLink) {
      effectChannel.trySend(AuthV2Effect.OpenMain)
    }
  }

  // Returns true if the account is ready for the main screen.
  private fun AuthV2State.isExistingAccountReadyForMain(): Boolean {
    // All five conditions must hold. Any one still pending keeps the account out of Main.
    return hasExistingProfile &&
      checkpoint == AuthCheckpoint.PROFILE_CONFIRMED &&
      accountFinalizationStatus == AuthAccountFinalizationStatus.COMPLETE &&
      profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE &&
      authMethodsDiscoveryStatus == AuthMethodsDiscoveryStatus.COMPLETE
  }

  // Finalize the existing profile if it is ready.
  internal fun finalizeExistingProfileIfReady() {
    val hasExistingProfile = state.value.hasExistingProfile

    if (!hasExistingProfile) {
      return
    }

    val before = state.value
    val after = AuthV2Reducer.reduce(before, AuthV2Intent.FinalizeExistingProfile)
    mutableState.value = after

    // The finalizer starts only when this call moves the status into RUNNING. Repeat calls while
    // it is already running do not start it again.
    if (before.profileFinalizationStatus != AuthProfileFinalizationStatus.RUNNING &&
      after.profileFinalizationStatus == AuthProfileFinalizationStatus.RUNNING
    ) {
      Log.i("AuthV2Otp", "Existing Auth V2 profile is complete; skipping the profile editor")
      finalizeProfile(after.toProfileSubmission())
    }
  }

  // Finalize the profile with the given submission.
  private fun finalizeProfile(submission: AuthV2ProfileSubmission) {
    val finalizer = profileFinalizer
    // Without a finalizer the flow fails at once, so the status never stays RUNNING.
    if (finalizer == null) {
      mutableState.value = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalizationFailed)
      return
    }

    // At most one finalization runs at a time. A call made while a job is active is ignored, along
    // with its submission.
    val activeJob = profileFinalizationJob
    if (activeJob?.isActive == true) {
      return
    }

    profileFinalizationJob = viewModelScope.launch {
      val result = finalizer.finalizeProfile(submission)
      applyProfileFinalizationResult(result)
    }
  }

  // Resumes the profile finalization through the finalizer.
  private fun resumeProfileFinalization() {
    val finalizer = profileFinalizer
    if (finalizer == null) {
      mutableState.value = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalizationFailed)
      return
    }

    val activeJob = profileFinalizationJob
    if (activeJob?.isActive == true) {
      return
    }

    profileFinalizationJob = viewModelScope.launch {
      val result = finalizer.resumeProfileFinalization()
      applyProfileFinalizationResult(result)
    }
  }

  // Apply the result of the profile finalization to the state.
  private fun applyProfileFinalizationResult(result: AuthV2ProfileFinalizationResult) {
    when (result) {
      AuthV2ProfileFinalizationResult.Success -> {
        // An existing profile finishing at account setup does not open Main here. It records
        // completion and continues with auth method discovery.
        if (state.value.hasExistingProfile &&
          state.value.destination == AuthDestination.ACCOUNT_SETUP
        ) {
          val completionState = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalized)
          mutableState.value = completionState
          persistSafeCheckpoint(completionState.checkpoint)

          if (completionState.profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE) {
            // This flag is kept in SavedStateHandle, so it survives process recreation.
            savedStateHandle["auth_v2_existing_profile_finalized"] = true
            discoverAuthMethodsAfterSetup()
          }
        } else {
          completeProfileAndOpenMain()
        }
      }

      AuthV2ProfileFinalizationResult.MissingAccountSession,
      AuthV2ProfileFinalizationResult.RetryableNetworkFailure,
      AuthV2ProfileFinalizationResult.LocalStateFailure -> {
        mutableState.value = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalizationFailed)
        persistSafeCheckpoint(state.value.checkpoint)
      }
    }
  }

  // Complete the profile and open the main screen.
  private fun completeProfileAndOpenMain() {
    // A result that arrives when the status is no longer RUNNING is ignored.
    if (state.value.profileFinalizationStatus != AuthProfileFinalizationStatus.RUNNING) {
      return
    }

    val completionState = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalized)
    mutableState.value = completionState
    persistSafeCheckpoint(completionState.checkpoint)

    // Main opens only if the reducer reached both PROFILE_CONFIRMED and COMPLETE.
    if (completionState.checkpoint == AuthCheckpoint.PROFILE_CONFIRMED &&
      completionState.profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE
    ) {
      effectChannel.trySend(AuthV2Effect.OpenMain)
    }
  }

  // Convert the state to the profile submission.
  private fun AuthV2State.toProfileSubmission(): AuthV2ProfileSubmission {
    val avatarSubmission = when (val avatar = profileAvatar) {
      AuthProfileAvatar.Initials ->
        AuthV2ProfileAvatarSubmission.Initials

      is AuthProfileAvatar.Preset ->
        AuthV2ProfileAvatarSubmission.Preset(avatar.stableId)

      is AuthProfileAvatar.LocalImage ->
        AuthV2ProfileAvatarSubmission.LocalImage(avatar.uri)

      is AuthProfileAvatar.RemoteImage ->
        AuthV2ProfileAvatarSubmission.ExistingRemote(avatar.url)
    }

    return AuthV2ProfileSubmission(
      profileName,
      avatarSubmission,
      isProfileAvatarChanged
    )
  }

  // Load the backup catalog.
  internal fun loadBackupCatalog() {
    // Only the newest load may write the catalog. A reload cancels the earlier job so a slower,
    // older result cannot overwrite it.
    backupCatalogJob?.cancel()
    backupCatalogJob = viewModelScope.launch {
      val local = async {
        localBackupResult()
      }
      val cloud = async {
        cloudBackupResult()
      }

      // A local entry is always produced. On failure or a null result it falls back to a
      // compatible "local-picker" descriptor, so the local option stays selectable.
      val localBackup = when (val localResult = local.await()) {
        is LocalBackupInspectionResult.Success ->
          localResult.backup

        is LocalBackupInspectionResult.Failure,
        null ->
          AuthBackupDescriptor(
            id = "local-picker",
            source = AuthBackupSource.LOCAL,
            isCompatible = true
          )
      }

      // A failed or null cloud lookup leaves the cloud backup out of the catalog entirely.
      val cloudBackup = when (val cloudResult = cloud.await()) {
        is CloudBackupInspectionResult.Success ->
          cloudResult.backup

        is CloudBackupInspectionResult.Failure,
        null ->
          null
      }
      // Both lookups finish before this check. If the user left the backup source screen
      // meanwhile, the results are dropped instead of applied to another screen.
      if (state.value.destination != AuthDestination.BACKUP_SOURCE) {
        return@launch
      }

      mutableState.value = AuthV2Reducer.reduce(
        state.value,
        AuthV2Intent.BackupCatalogLoaded(
          buildList {
            // The cloud backup, when present, comes first and the local entry comes last. The list
            // therefore holds one or two items.
            cloudBackup?.let(::add)
            add(localBackup)
          }
        )
      )
    }
  }

}
