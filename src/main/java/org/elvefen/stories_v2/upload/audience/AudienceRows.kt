/*
 * Rows and controls shared by the audience sheets. AudienceListsScreen builds its Lists and Editor
 * steps from them. ContactRow and ListRow each report taps through plain callbacks and keep no
 * selection state of their own. ListRow keeps only whether its menu is open. The header, text
 * field and state message give every sheet the same chrome. LoadMoreEffect watches a lazy list's
 * scroll state and calls a paging callback when the end comes near.
 */
package org.elvefen.stories_v2.upload.audience

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.domain.audience.model.AudiencePerson
import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.model.AudienceListKind
import org.elvefen.stories_v2.upload.view.StoryComposeTokens
import org.elvefen.ui.compose.UserAvatar
import org.thoughtcrime.securesms.R

/**
 * A short alias for the design tokens. Every colour in this file comes from it except one fixed
 * tile colour.
 */
private val T = StoryComposeTokens

/** Rows closer than this to the end of a list start loading the next page. */
private const val LOAD_MORE_PREFETCH = 4

/**
 * One person of an audience picker: avatar, name and username, and a check circle filled with
 * [selectionColor] when [isSelected]. The whole row toggles.
 */
@Composable
fun ContactRow(
  user: AudiencePerson,
  isSelected: Boolean,
  selectionColor: Color = T.brand,
  onToggle: () -> Unit,
) {
  // The whole padded row is the tap target, so tapping the name or avatar also toggles the person.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onToggle)
      .padding(horizontal = 18.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The avatar gets both the image URL and the name.
    UserAvatar(user.avatarUrl, user.name, 44.dp)
    Spacer(Modifier.width(12.dp))
    // Weight 1 gives the name column the leftover width, so the check circle stays at the end.
    // Both lines are cut to one line with an ellipsis.
    Column(Modifier.weight(1f)) {
      Text(user.name, color = T.textPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // The username line is left out when the username is empty. Otherwise it is shown with a
      // leading "@".
      if (user.username.isNotEmpty()) {
        Text("@" + user.username, color = T.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
    Spacer(Modifier.width(12.dp))
    SelectionMark(isSelected, selectionColor)
  }
}

/**
 * One audience list: icon, name (close friends under its localised name) and member count, a
 * check when it is the current choice, and a menu to edit members, rename or delete. Only
 * user-named lists can be renamed or deleted.
 */
@Composable
fun ListRow(
  list: AudienceList,
  isSelected: Boolean,
  onClick: () -> Unit,
  onEditMembers: () -> Unit,
  onRename: () -> Unit,
  onDelete: () -> Unit,
) {
  // Only whether this row's menu is open. It starts closed and is closed again by every menu
  // action.
  var menuOpen by remember { mutableStateOf(false) }
  val closeFriends = list.kind == AudienceListKind.CLOSE_FRIENDS
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(start = 18.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Close-friends lists get a fixed tile colour and a star icon. Every other kind gets the
    // elevated surface and a followers icon.
    Box(
      modifier = Modifier
        .size(40.dp)
        .clip(CircleShape)
        .background(if (closeFriends) Color(0xFF34C759) else T.elev),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(if (closeFriends) R.drawable.ic_story_audience_star_24 else R.drawable.ic_story_audience_followers_24),
        contentDescription = null,
        tint = Color.White,
        modifier = Modifier.size(20.dp)
      )
    }
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      // Close friends is labelled with the localised string, not the list's own name.
      Text(
        text = if (closeFriends) stringResource(R.string.story_audience_close_friends) else list.name,
        color = T.textPrimary,
        fontSize = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      // The member count picks the plural form and is also the formatted number. A count of 1
      // selects the singular form with "1".
      Text(
        text = pluralStringResource(R.plurals.story_lists_members, list.memberCount, list.memberCount),
        color = T.textSecondary,
        fontSize = 13.sp
      )
    }
    // The check goes before the menu button, so the menu stays in the same place on every row.
    if (isSelected) {
      Icon(Icons.Rounded.Check, contentDescription = null, tint = T.brand, modifier = Modifier.size(22.dp))
    }
    // This Box anchors the dropdown to the more button, so the menu opens next to it.
    Box {
      Box(
        modifier = Modifier
          .size(40.dp)
          .clip(CircleShape)
          .clickable { menuOpen = true },
        contentAlignment = Alignment.Center
      ) {
        Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.story_lists_more), tint = T.textSecondary)
      }
      // Each item closes the menu first, then calls its callback. Edit members is offered for
      // every kind of list.
      DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
        DropdownMenuItem(
          text = { Text(stringResource(R.string.story_lists_edit_members)) },
          onClick = { menuOpen = false; onEditMembers() }
        )
        if (list.kind == AudienceListKind.CUSTOM) {
          DropdownMenuItem(
            text = { Text(stringResource(R.string.story_lists_rename)) },
            onClick = { menuOpen = false; onRename() }
          )
          DropdownMenuItem(
            text = { Text(stringResource(R.string.story_lists_delete), color = T.red) },
            onClick = { menuOpen = false; onDelete() }
          )
        }
      }
    }
  }
}

@Composable
private fun SelectionMark(selected: Boolean, color: Color) {
  // A selected mark is a filled circle with a white 16dp check. An unselected one is an empty
  // 1.5dp outline. The clip and the border use the same circle shape.
  val shape = CircleShape
  Box(
    modifier = Modifier
      .size(24.dp)
      .clip(shape)
      .then(if (selected) Modifier.background(color) else Modifier.border(1.5.dp, T.outline, shape)),
    contentAlignment = Alignment.Center
  ) {
    if (selected) Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
  }
}

/** Title row of an audience sheet: a leading close/back button, the title, optional trailing action. */
@Composable
internal fun AudienceSheetHeader(
  title: String,
  navigationIcon: ImageVector = Icons.Rounded.Close,
  onNavigation: () -> Unit,
  actionLabel: String? = null,
  actionEnabled: Boolean = true,
  onAction: () -> Unit = {},
) {
  // The title takes weight 1, which pushes the optional action pill to the end.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 8.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // A 40dp round tap target for navigation. The icon is Close by default and a back arrow when
    // the caller passes one.
    Box(
      modifier = Modifier
        .size(40.dp)
        .clip(CircleShape)
        .clickable(onClick = onNavigation),
      contentAlignment = Alignment.Center
    ) {
      Icon(navigationIcon, contentDescription = stringResource(R.string.story_close), tint = T.textPrimary)
    }
    Spacer(Modifier.width(8.dp))
    Text(
      text = title,
      color = T.textPrimary,
      fontSize = 19.sp,
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(1f)
    )
    // Without a label there is no action at all. A disabled action turns grey on the elevated
    // surface and ignores taps.
    if (actionLabel != null) {
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(18.dp))
          .background(if (actionEnabled) T.brand else T.elev)
          .clickable(enabled = actionEnabled, onClick = onAction)
          .padding(horizontal = 16.dp, vertical = 8.dp)
      ) {
        Text(
          actionLabel,
          color = if (actionEnabled) Color.White else T.textTertiary,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold
        )
      }
    }
  }
}

/**
 * A one-line text field on the elevated surface. [onFocusChanged] tells the sheet to stop
 * dragging while the keyboard is up.
 */
@Composable
internal fun AudienceTextField(
  value: String,
  onValueChange: (String) -> Unit,
  hint: String,
  leadingSearchIcon: Boolean,
  onFocusChanged: (Boolean) -> Unit,
) {
  // Two paddings around the clip and background. The outer 16dp/6dp sets the field in from the
  // sheet edge. The inner 12dp/11dp spaces the text inside the rounded surface.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 6.dp)
      .clip(RoundedCornerShape(12.dp))
      .background(T.elev)
      .padding(horizontal = 12.dp, vertical = 11.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    if (leadingSearchIcon) {
      Icon(Icons.Rounded.Search, contentDescription = null, tint = T.textTertiary, modifier = Modifier.size(20.dp))
      Spacer(Modifier.width(8.dp))
    }
    Box(Modifier.weight(1f)) {
      // The hint is drawn under the text field in the same Box only while the value is empty. It
      // disappears with the first character typed.
      if (value.isEmpty()) Text(hint, color = T.textTertiary, fontSize = 16.sp)
      // A search field gets the Search key on the keyboard and a name field gets Done. Every focus
      // change reports isFocused to the caller.
      BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = T.textPrimary, fontSize = 16.sp),
        cursorBrush = SolidColor(T.brand),
        keyboardOptions = KeyboardOptions(imeAction = if (leadingSearchIcon) ImeAction.Search else ImeAction.Done),
        modifier = Modifier
          .fillMaxWidth()
          .onFocusChanged { onFocusChanged(it.isFocused) }
      )
    }
  }
}

/** Centred spinner, message or message with a retry button for the loading/empty/error phases. */
@Composable
internal fun AudienceStateMessage(message: String?, onRetry: (() -> Unit)? = null) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 40.dp, vertical = 40.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
  ) {
    // A null message means loading: the spinner alone is drawn and the rest of the column is
    // skipped.
    if (message == null) {
      CircularProgressIndicator(color = T.brand, strokeWidth = 2.dp, modifier = Modifier.size(26.dp))
      return@Column
    }
    Text(message, color = T.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
    // The retry pill appears only when a retry callback is given. Empty-state messages therefore
    // show as text alone.
    if (onRetry != null) {
      Spacer(Modifier.size(12.dp))
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(22.dp))
          .background(T.brand.copy(alpha = 0.12f))
          .clickable(onClick = onRetry)
          .padding(horizontal = 24.dp, vertical = 10.dp)
      ) {
        Text(stringResource(R.string.story_picker_retry), color = T.brand, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      }
    }
  }
}

/**
 * Calls [onLoadMore] each time the end of [listState] comes into reach, and again after each page
 * that leaves it in reach ([loadedCount] changed).
 */
@Composable
internal fun LoadMoreEffect(listState: LazyListState, loadedCount: Int, onLoadMore: () -> Unit) {
  // derivedStateOf recomputes from layoutInfo but only notifies when the result flips. Scrolling
  // within the same side of the threshold does not restart the effect.
  val nearEnd by remember(listState) {
    derivedStateOf {
      val info = listState.layoutInfo
      val last = info.visibleItemsInfo.lastOrNull()
      // False for a list with no visible items. With 50 items in total it becomes true once the
      // last visible index reaches 46.
      last != null && last.index >= info.totalItemsCount - LOAD_MORE_PREFETCH
    }
  }
  // Keyed on both values. Reaching the end starts one call, and when a page arrives the new count
  // restarts the effect. If the list is still near its end, it asks again.
  LaunchedEffect(nearEnd, loadedCount) { if (nearEnd) onLoadMore() }
}
