/*
 * Draws the profile-setup step of the auth flow: a tappable avatar, a name field, a confirm button
 * and a bottom sheet for picking an avatar. The screen keeps no flow state of its own. It reads
 * everything from AuthV2State and reports every user action back through onIntent as an
 * AuthV2Intent, so the avatar, the name, the saving status and whether the sheet is open all come
 * from the caller. Camera and gallery taps first send CloseAvatarPicker and then call the host's
 * lambdas. ProfileAvatar turns each AuthProfileAvatar variant into either a UserAvatar or a
 * catalog drawable, and both the header and the sheet preview use it.
 */
package org.elvefen.authv2.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.elvefen.authv2.domain.AuthProfileAvatar
import org.elvefen.authv2.domain.AuthProfileFinalizationStatus
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.ui.compose.UserAvatar
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.ProfileAvatarCatalog

/**
 * Stateless entry point. onChoosePhoto and onTakePhoto are supplied by the host, and the sheet
 * only calls them after it has asked for itself to be closed.
 */
@Composable
fun ProfileSetupScreen(
    state: AuthV2State,
    onIntent: (AuthV2Intent) -> Unit,
    onChoosePhoto: () -> Unit,
    onTakePhoto: () -> Unit
) {
    val colors = authV2Colors()
    // The source is remembered so it survives recomposition. The avatar's clickable uses it with
    // indication = null, which means tapping the avatar shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Saving mode is derived only from RUNNING. FAILED and every other status leave the controls
    // enabled, so the user can edit the name and confirm again.
    val isSaving = state.profileFinalizationStatus == AuthProfileFinalizationStatus.RUNNING

    // The two unnamed arguments bind to AuthPage's parameters by position. Reordering those
    // parameters would silently change what they mean here.
    AuthPage(
        title = stringResource(R.string.auth_v2_profile_title),
        subtitle = stringResource(R.string.auth_v2_profile_subtitle),
        null,
        true,
        bottomContent = {
            AuthPrimaryButton(
                text = stringResource(
                    if (isSaving) R.string.auth_v2_profile_saving
                    else R.string.auth_v2_profile_done
                ),
                onClick = { onIntent(AuthV2Intent.ConfirmProfile) },
                enabled = state.profileName.isNotBlank(),
                loading = isSaving
            )
        }
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The whole avatar is the tap target. During saving it is dimmed to 55% opacity and
            // its click is disabled. Opening the picker goes through an intent rather than local
            // state, so the sheet's visibility stays in AuthV2State.
            Box(
                modifier = Modifier
                    .alpha(if (isSaving) 0.55f else 1f)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = !isSaving,
                        onClick = { onIntent(AuthV2Intent.OpenAvatarPicker) }
                    ),
                contentAlignment = Alignment.BottomEnd
            ) {
                // The raw name is passed through, and ProfileAvatar turns a blank name into null
                // before handing it to UserAvatar.
                ProfileAvatar(
                    avatar = state.profileAvatar,
                    name = state.profileName,
                    size = 112.dp
                )

                // The Box's BottomEnd alignment places this camera badge over the avatar's
                // lower-right corner. Its 3dp border in the card colour separates it from the
                // image underneath.
                Surface(
                    modifier = Modifier
                        .size(36.dp)
                        .border(3.dp, colors.card, CircleShape),
                    shape = CircleShape,
                    color = colors.primary
                ) {
                    Icon(
                        imageVector = Icons.Rounded.PhotoCamera,
                        contentDescription = stringResource(R.string.auth_v2_choose_photo),
                        tint = androidx.compose.ui.graphics.Color.White,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp)
                    )
                }
            }

            Spacer(Modifier.height(28.dp))

            // The field is controlled. Each keystroke sends ChangeProfileName, and the shown text
            // only changes once the state comes back with the new profileName.
            OutlinedTextField(
                value = state.profileName,
                onValueChange = { onIntent(AuthV2Intent.ChangeProfileName(it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .authBringIntoViewOnFocus(),
                enabled = !isSaving,
                label = { Text(stringResource(R.string.auth_v2_profile_name)) },
                placeholder = { Text(stringResource(R.string.auth_v2_profile_name_placeholder)) },
                supportingText = if (state.profileNameInvalid) {
                    { Text(stringResource(R.string.auth_v2_profile_name_invalid)) }
                } else null,
                isError = state.profileNameInvalid,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { if (!isSaving) onIntent(AuthV2Intent.ConfirmProfile) }
                ),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    unfocusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    cursorColor = colors.primary,
                    errorCursorColor = colors.danger
                )
            )

            Spacer(Modifier.height(12.dp))

            // FAILED swaps in the save-error text. Every other status, RUNNING included, shows the
            // normal helper.
            val helperText = when (state.profileFinalizationStatus) {
                AuthProfileFinalizationStatus.FAILED ->
                    stringResource(R.string.auth_v2_profile_save_error)
                else -> stringResource(R.string.auth_v2_profile_helper)
            }
            Text(
                text = helperText,
                modifier = Modifier.fillMaxWidth(),
                color = if (state.profileFinalizationStatus == AuthProfileFinalizationStatus.FAILED) {
                    // The colour follows the same FAILED check as the text above, so the error
                    // message is the only one drawn in the danger colour.
                    colors.danger
                } else {
                    colors.textSecondary
                },
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    // The sheet is in the composition only while isAvatarPickerVisible is true. Dismissing it
    // sends CloseAvatarPicker, and the sheet disappears once the state flips.
    if (state.isAvatarPickerVisible) {
        // Picking a preset does not close the sheet, so the user sees the checkmark move. The two
        // photo actions close it before handing off to the host.
        AvatarPickerSheet(
            avatar = state.profileAvatar,
            onDismiss = { onIntent(AuthV2Intent.CloseAvatarPicker) },
            onSelect = { onIntent(AuthV2Intent.SelectAvatar(it)) },
            onChoosePhoto = {
                onIntent(AuthV2Intent.CloseAvatarPicker)
                onChoosePhoto()
            },
            onTakePhoto = {
                onIntent(AuthV2Intent.CloseAvatarPicker)
                onTakePhoto()
            }
        )
    }
}

/**
 * Modal sheet that offers camera, gallery and a grid of preset avatars. It reports choices through
 * its callbacks and never changes the avatar itself.
 */
@Composable
private fun AvatarPickerSheet(
    avatar: AuthProfileAvatar,
    onDismiss: () -> Unit,
    onSelect: (AuthProfileAvatar) -> Unit,
    onChoosePhoto: () -> Unit,
    onTakePhoto: () -> Unit
) {
    val colors = authV2Colors()
    // skipPartiallyExpanded = true opens the sheet straight to full height, so the whole preset
    // grid is reachable without dragging.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = colors.sheet
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 38x4dp rounded bar at 25% of the secondary text colour, drawn as the sheet's drag
            // handle.
            Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .width(38.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colors.textSecondary.copy(alpha = 0.25f))
            )
            Text(
                text = stringResource(R.string.auth_v2_choose_photo),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 4.dp),
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )

            // The empty name becomes null inside ProfileAvatar, so the preview gets no name from
            // this call.
            ProfileAvatar(
                avatar = avatar,
                name = "",
                size = 76.dp
            )

            Spacer(Modifier.height(12.dp))

            // The camera and gallery actions sit side by side, 6dp apart, inside 16dp of
            // horizontal padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                AvatarAction(
                    icon = R.drawable.symbol_camera_24,
                    label = stringResource(R.string.auth_v2_take_photo),
                    onClick = onTakePhoto
                )
                AvatarAction(
                    icon = R.drawable.symbol_album_tilt_24,
                    label = stringResource(R.string.auth_v2_choose_photo),
                    onClick = onChoosePhoto
                )
            }

            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.auth_v2_gradient_avatars),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 24.dp)
            )
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The preset ids are split into rows of six. For example, 14 ids give rows of 6, 6
                // and 2. Because each row uses SpaceEvenly, a short last row spreads its items
                // across the full width instead of lining up under the columns above.
                val presetIds = ProfileAvatarCatalog.presetIds()
                val columns = 6

                presetIds.chunked(columns).forEach { rowIds ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        rowIds.forEach { stableId ->
                            val preset =
                                AuthProfileAvatar.Preset(stableId)
                            // The 44dp cell around a 38dp image leaves 3dp on each side for the
                            // 2dp selection ring. An unselected cell gets a 0dp transparent
                            // border, so the cell size stays the same.
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .border(
                                        width = if (avatar == preset) 2.dp else 0.dp,
                                        color = if (avatar == preset)
                                            colors.primary
                                        else
                                            androidx.compose.ui.graphics.Color.Transparent,
                                        shape = CircleShape
                                    )
                                    .clickable { onSelect(preset) },
                                contentAlignment = Alignment.Center
                            ) {
                                // The !! assumes every id from presetIds() has a drawable, and a
                                // null here throws. ProfileAvatar instead falls back to UserAvatar
                                // for a missing preset.
                                val drawable = androidx.compose.ui.res.painterResource(
                                    ProfileAvatarCatalog.drawableResource(stableId)!!
                                )

                                Image(
                                    painter = drawable,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(38.dp)
                                        .clip(CircleShape),
                                    contentScale = ContentScale.Crop
                                )

                                // The check badge is pinned to the cell's top-right and shown only
                                // on the selected preset.
                                if (avatar == preset) {
                                    Box(
                                        modifier = Modifier
                                            .size(16.dp)
                                            .align(Alignment.TopEnd)
                                            .background(colors.primary, CircleShape)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Rounded.Check,
                                            contentDescription = null,
                                            tint = androidx.compose.ui.graphics.Color.White,
                                            modifier = Modifier.size(12.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Round icon button with a label underneath. Clipping before clickable makes the ripple follow the
 * 16dp rounded shape, and padding after clickable keeps the padded area tappable.
 */
@Composable
internal fun AvatarAction(
    @DrawableRes icon: Int,
    label: String,
    onClick: () -> Unit
) {
    val colors = authV2Colors()

    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The tinted circle uses the primary colour at 10% alpha behind an icon in full primary.
        Surface(
            modifier = Modifier.size(52.dp),
            shape = CircleShape,
            color = colors.primary.copy(alpha = 0.10f)
        ) {
            // 16dp of padding inside the 52dp circle leaves a 20dp area for the drawable.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                tint = colors.primary,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = label,
            color = colors.textPrimary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Maps each AuthProfileAvatar variant to what gets drawn. Initials, LocalImage and RemoteImage all
 * go to UserAvatar with a null image, the uri or the url respectively. A Preset draws its catalog
 * drawable when one exists.
 */
@Composable
private fun ProfileAvatar(
    avatar: AuthProfileAvatar,
    name: String,
    size: Dp
) {
    // A blank name, such as "" from the sheet preview or "  " typed by the user, is sent to
    // UserAvatar as null.
    val avatarName = name.ifBlank { null }

    when (avatar) {
        AuthProfileAvatar.Initials -> UserAvatar(
            null,
            name = avatarName,
            size = size
        )
        is AuthProfileAvatar.LocalImage -> UserAvatar(
            avatar.uri,
            name = avatarName,
            size = size
        )
        is AuthProfileAvatar.RemoteImage -> UserAvatar(
            avatar.url,
            name = avatarName,
            size = size
        )
        is AuthProfileAvatar.Preset -> {
            // Here a missing catalog entry is handled by falling back to UserAvatar with no image.
            // The grid in AvatarPickerSheet throws instead.
            val drawable = ProfileAvatarCatalog.drawableResource(avatar.stableId)
            if (drawable == null) {
                UserAvatar(
                    null,
                    name = avatarName,
                    size = size
                )
            } else {
                // The preset image is scaled to the requested size and cropped into a circle, the
                // same size and circle as the UserAvatar branches are given.
                Image(
                    painter = androidx.compose.ui.res.painterResource(drawable),
                    contentDescription = null,
                    modifier = Modifier
                        .size(size)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
