/*
 * Renders the detail view for one super-like transaction as a rounded-top, scrolling sheet, plus a
 * centered dialog that confirms deletion. TransactionDetailContent stacks a handle, header, hero,
 * info card and action buttons from top to bottom. Every navigation or delete action goes out
 * through the callbacks the caller passes in. Deleting takes two steps: the delete button only
 * sets a local showConfirm flag, and the caller's onDelete runs only from the dialog's confirm
 * button. What appears is chosen by comparing transaction.kind with fixed strings: person kinds
 * get an avatar, a context row and a profile button, "purchase" gets a method row and a top-up
 * button, and "convert" can show where it came from.
 */
package org.elvefen.super_like.transactions.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.domain.model.TransactionDirection
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.transactions.state.fullDateTimeLabel
import org.elvefen.super_like.util.superLikeIcon14SizeForCount
import org.elvefen.ui.compose.UserAvatar
import org.thoughtcrime.securesms.R

// ----------------------------------------------------------------------------
// Detail sheet — content
// ----------------------------------------------------------------------------

@Composable
fun TransactionDetailContent(
    transaction: SuperLikeTransaction,
    palette: AboutPalette,
    onOpenProfile: () -> Unit,
    onOpenPost: () -> Unit,
    onReplenish: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit
) {
    // Held with remember, so the flag survives recomposition but resets to false whenever this
    // composable leaves the composition. It is not kept across configuration changes, so an open
    // dialog closes on rotation.
    var showConfirm by remember { mutableStateOf(false) }
    // Only the top corners are rounded, so the bottom edge can run flush with the bottom of the
    // screen. verticalScroll lets long content scroll instead of being clipped on short screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
            .background(palette.pageBackground)
            .verticalScroll(rememberScrollState())
    ) {
        // A purely visual grab pill; nothing here handles dragging.
        DetailHandle(palette)
        DetailHeader(palette, onClose)
        DetailHero(transaction, palette)
        DetailInfoCard(transaction, palette, onOpenPost)
        // The caller's onDelete is deliberately not passed to the button; the button gets a lambda
        // that only raises the confirmation dialog.
        DetailActions(
            transaction, palette, onOpenProfile, onReplenish,
            onDelete = { showConfirm = true }
        )
        // Bottom breathing room under the last button, inside the scrollable area.
        Spacer(Modifier.height(16.dp))
    }
    // Placed after the Column rather than inside it. Dialog draws in its own window, so the
    // sheet's scroll position and clipping don't affect it.
    if (showConfirm) {
        // Confirm clears the flag before calling onDelete, so the dialog is dismissed whatever
        // onDelete then does to this sheet. Dismiss only clears the flag and deletes nothing.
        DeleteConfirmDialog(
            palette,
            onConfirm = { showConfirm = false; onDelete() },
            onDismiss = { showConfirm = false }
        )
    }
}

/**
 * Draws a 36×5 dp capsule, centred 8 dp below the top edge, in the hint colour at half opacity.
 */
@Composable
private fun DetailHandle(palette: AboutPalette) {
    Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .width(36.dp)
                .height(5.dp)
                .clip(CircleShape)
                .background(palette.textHint.copy(alpha = 0.5f))
        )
    }
}

/** Centered title with the close X at the trailing edge. */
@Composable
private fun DetailHeader(palette: AboutPalette, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 8.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Leading mirrors the close disc to keep the title centred.
        Spacer(Modifier.size(28.dp))
        // weight(1f) gives the title all the width between the two 28 dp elements. Because both
        // sides are equal, TextAlign.Center lands on the true centre of the row.
        Text(
            text = stringResource(R.string.SuperLike_tx_detail_title),
            modifier = Modifier.weight(1f),
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont,
            textAlign = TextAlign.Center
        )
        // Its 28 dp size must match the leading Spacer; if one changes without the other, the
        // title drifts off-centre.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(palette.iconButtonBackground)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_x_20),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = palette.textSecondary
            )
        }
    }
}

/**
 * Context-driven hero: profile transactions lead with the avatar + peer name,
 * system ones with the badge; the hero title and signed amount below on every kind.
 */
@Composable
private fun DetailHero(transaction: SuperLikeTransaction, palette: AboutPalette) {
    // One test drives three choices: avatar or badge at the top, whether the peer name can appear,
    // and the gap below.
    val isProfile = isPersonKind(transaction.kind)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        if (isProfile) {
            UserAvatar(
                imageUrl = transaction.avatarUrl,
                name = transaction.peerName,
                size = 64.dp,
                background = palette.iconButtonBackground,
                textColor = palette.textSecondary,
                fontFamily = interFont,
            )
            // The name and the 10 dp spacer above it appear only when peerName is non-null. Long
            // names are cut to one line with an ellipsis.
            transaction.peerName?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = it,
                    color = palette.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = interFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // Non-person kinds show a 64 dp badge chosen by kind, matching the avatar size so the
            // layout below stays the same.
            TxBadge(transaction.kind, size = 64.dp)
        }

        // A 2 dp gap tucks the hero title under the peer name. Otherwise the gap is 12 dp: for
        // example, a person kind with a null peerName goes straight from the avatar to the title
        // with 12 dp between them.
        Spacer(Modifier.height(if (isProfile && transaction.peerName != null) 2.dp else 12.dp))
        Text(
            text = heroTitle(transaction.kind),
            color = palette.textSecondary,
            fontSize = 15.sp,
            fontFamily = interFont
        )
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only direction IN is green. Every other direction uses the normal primary text
            // colour, so colour alone marks incoming amounts.
            Text(
                text = signedAmount(transaction),
                color = if (transaction.direction == TransactionDirection.IN) {
                    PositiveGreen
                } else {
                    palette.textPrimary
                },
                fontSize = 38.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = interFont
            )
            // The drawable is picked from the amount by superLikeIcon14SizeForCount.
            // Color.Unspecified turns off tinting so the icon keeps its own colours.
            Icon(
                painter = painterResource(
                    superLikeIcon14SizeForCount(transaction.amount)
                ),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * Builds the list of key/value rows, then draws them in one rounded card with hairline separators
 * between them.
 */
@Composable
private fun DetailInfoCard(
    transaction: SuperLikeTransaction,
    palette: AboutPalette,
    onOpenPost: () -> Unit
) {
    // Kind-specific row; null drops it from the card.
    val contextItem = when {
        // The context row is tappable only when the transaction has a postId; otherwise takeIf
        // yields null and DetailInfoRow draws it as plain text with no chevron.
        isPersonKind(transaction.kind) -> DetailItem(
            stringResource(R.string.SuperLike_tx_detail_context),
            txSubtitle(transaction),
            onClick = onOpenPost.takeIf { transaction.postId != null }
        )
        // For top-ups the row is labelled as the payment method, but it reuses the same txSubtitle
        // text as the person context row.
        transaction.kind == "purchase" -> DetailItem(
            stringResource(R.string.SuperLike_tx_detail_method),
            txSubtitle(transaction)
        )
        // A convert with a null sourceEarned falls through to else, so the card shows no
        // converted-from row.
        transaction.kind == "convert" && transaction.sourceEarned != null -> DetailItem(
            stringResource(R.string.SuperLike_tx_detail_converted_from),
            transaction.sourceEarned.toString()
        )
        else -> null
    }
    // The row order is fixed: status, time, the optional context row, then operation id.
    // listOfNotNull drops only a null contextItem, so the card has three or four rows. Status is
    // always the "done" text with ok = true, which draws the green dot.
    val details = listOfNotNull(
        DetailItem(stringResource(R.string.SuperLike_tx_detail_status),
            stringResource(R.string.SuperLike_tx_detail_status_done), ok = true),
        DetailItem(
            stringResource(R.string.SuperLike_tx_detail_when),
            fullDateTimeLabel(transaction.timestampMillis)
        ),
        contextItem,
        DetailItem(stringResource(R.string.SuperLike_tx_detail_op_id), "SL-${transaction.id}")
    )

    // There is no fillMaxWidth here, but each DetailInfoRow fills the width, so the card spans the
    // space inside the 16 dp side padding.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Operation ids show with an "SL-" prefix, so id 42 reads "SL-42".
        details.forEachIndexed { index, item ->
            DetailInfoRow(item, palette)
            // Separators go only between rows: four rows give three separators, and none follows
            // the last row.
            if (index < details.lastIndex) {
                // Inset 16 dp on both sides and 0.5 dp tall, so the hairline lines up with the row
                // text rather than the card edges.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(0.5.dp)
                        .background(palette.separator)
                )
            }
        }
    }
}

@Composable
private fun DetailInfoRow(item: DetailItem, palette: AboutPalette) {
    // Copied into a local val so Kotlin can smart-cast it to non-null below; a property of another
    // object can't be smart-cast.
    val onClick = item.onClick
    // clickable comes before padding, so the whole padded row, not just its text, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = item.key,
            color = palette.textSecondary,
            fontSize = 15.sp,
            fontFamily = interFont
        )
        // The weighted spacer pushes the value group to the trailing edge, whatever the key's
        // length.
        Spacer(Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (item.ok) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(PositiveGreen))
            }
            Text(
                text = item.value,
                color = palette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End
            )
            // Same condition as the clickable modifier, so a chevron appears exactly on the rows
            // that respond to taps.
            if (onClick != null) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_end_24),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.textHint
                )
            }
        }
    }
}

@Composable
private fun DetailActions(
    transaction: SuperLikeTransaction,
    palette: AboutPalette,
    onOpenProfile: () -> Unit,
    onReplenish: () -> Unit,
    onDelete: () -> Unit
) {
    // The profile button needs both a person kind and a known peerUsername; a person transaction
    // without a username shows no profile button.
    val showProfile = isPersonKind(transaction.kind) && transaction.peerUsername != null
    val isPurchase = transaction.kind == "purchase"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (showProfile) {
            DetailButton(
                label = stringResource(R.string.SuperLike_tx_detail_open_profile),
                isPrimary = true,
                palette = palette,
                onClick = onOpenProfile
            )
        }
        if (isPurchase) {
            DetailButton(
                label = stringResource(R.string.SuperLike_tx_detail_repeat_topup),
                isPrimary = true,
                palette = palette,
                onClick = onReplenish
            )
        }
        // Shown for every kind and always last. Its onClick is the dialog-raising lambda from
        // TransactionDetailContent.
        DetailDeleteButton(palette, onClick = onDelete)
    }
}

// ----------------------------------------------------------------------------
// Delete confirmation dialog (centered)
// ----------------------------------------------------------------------------

@Composable
private fun DeleteConfirmDialog(
    palette: AboutPalette,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // A back press or a tap outside the dialog calls onDismiss, the same path as Cancel, so
    // neither one deletes.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(palette.pageBackground)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.SuperLike_tx_delete_confirm_title),
                color = palette.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFont,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.SuperLike_tx_delete_confirm_message),
                color = palette.textSecondary,
                fontSize = 14.sp,
                fontFamily = interFont,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The first button takes the leading half: Cancel on the card colour, then Delete
                // in red.
                DialogButton(
                    label = stringResource(R.string.cancel),
                    background = palette.cardBackground,
                    textColor = palette.textPrimary,
                    onClick = onDismiss
                )
                DialogButton(
                    label = stringResource(R.string.SuperLike_tx_detail_delete),
                    background = DestructiveRed,
                    textColor = Color.White,
                    onClick = onConfirm
                )
            }
        }
    }
}

/**
 * The RowScope receiver is what allows weight(1f), so the two dialog buttons share the row width
 * equally.
 */
@Composable
private fun RowScope.DialogButton(
    label: String,
    background: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont
        )
    }
}

@Composable
private fun DetailButton(
    label: String,
    isPrimary: Boolean,
    palette: AboutPalette,
    onClick: () -> Unit
) {
    // isPrimary switches between the accent fill with its onAccent text and the card fill with
    // primary text.
    val background = if (isPrimary) palette.accent else palette.cardBackground
    val textColor = if (isPrimary) palette.onAccent else palette.textPrimary
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont
        )
    }
}

/** Destructive full-width button — a card-fill button with red text. */
@Composable
private fun DetailDeleteButton(palette: AboutPalette, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.cardBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Uses the same string as the dialog's confirm button, so the label reads the same at both
        // steps.
        Text(
            text = stringResource(R.string.SuperLike_tx_detail_delete),
            color = DestructiveRed,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont
        )
    }
}

/** Hero subtitle for a transaction kind. */
@Composable
private fun heroTitle(kind: String): String = when (kind) {
    "profile_donation_in" -> stringResource(R.string.SuperLike_tx_detail_hero_in)
    "profile_donation_out" -> stringResource(R.string.SuperLike_tx_detail_hero_out)
    "earn" -> stringResource(R.string.SuperLike_tx_detail_hero_in)
    "spend" -> stringResource(R.string.SuperLike_tx_detail_hero_out)
    "convert" -> stringResource(R.string.SuperLike_tx_title_convert)
    "boost" -> stringResource(R.string.SuperLike_tx_sub_boost)
    "purchase" -> stringResource(R.string.SuperLike_tx_detail_hero_topup)
    else -> stringResource(R.string.SuperLike_tx_title_generic)
}
