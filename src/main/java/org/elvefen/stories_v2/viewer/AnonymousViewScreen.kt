/*
 * Shows the bottom-sheet content for the "hide my view" setting in the story viewer. It has a
 * handle, an icon, a title, an explanation that reports its impression, a row with a switch, and a
 * Done button. The screen keeps no state of its own. It shows hidden as given and reports taps
 * through callbacks, so the caller must pass back the new value for the switch to move. One toggle
 * lambda serves both the row and the switch, and it branches on canHideViewers. When hiding is not
 * allowed, a tap only calls onLockedToggle, and the switch is shown off with a lock icon beside
 * it.
 */
package org.elvefen.stories_v2.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.stories_v2.analytics.storyImpression
import org.elvefen.stories_v2.upload.view.StoryComposeTokens
import org.thoughtcrime.securesms.R

private val T = StoryComposeTokens

/**
 * Content of [AnonymousViewSheet]: explains "hide my view" and holds its switch. Without
 * [canHideViewers] the switch is locked and a tap goes to [onLockedToggle] (the premium offer)
 * instead of changing [hidden].
 */
@Composable
fun AnonymousViewScreen(
  canHideViewers: Boolean,
  hidden: Boolean,
  onHiddenChange: (Boolean) -> Unit,
  onLockedToggle: () -> Unit,
  onDone: () -> Unit,
  onExplanationImpression: () -> Unit,
) {
  // Toggling asks for the opposite of the current hidden value rather than reading the switch. For
  // example, hidden=false sends true, but only when canHideViewers is true.
  val toggle = { if (canHideViewers) onHiddenChange(!hidden) else onLockedToggle() }
  // The clip comes before the background, so the sheet colour is painted with rounded top corners
  // only.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
      .background(T.sheet)
      .navigationBarsPadding()
      .padding(horizontal = 20.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // This is a drag handle bar, 32×4 dp and faintly white, with no click of its own.
    Box(
      Modifier
        .padding(top = 10.dp, bottom = 18.dp)
        .size(width = 32.dp, height = 4.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.22f))
    )
    Box(
      modifier = Modifier
        .size(64.dp)
        .clip(CircleShape)
        .background(T.brand.copy(alpha = 0.15f)),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(R.drawable.ic_hide_target),
        contentDescription = null,
        tint = T.brand,
        modifier = Modifier.size(30.dp)
      )
    }
    Spacer(Modifier.height(16.dp))
    Text(
      text = stringResource(R.string.story_anonymous_title),
      color = T.textPrimary,
      fontSize = 20.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = stringResource(R.string.story_anonymous_explanation),
      color = T.textSecondary,
      fontSize = 15.sp,
      lineHeight = 21.sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.storyImpression("anonymous_explanation", onExplanationImpression)
    )
    Spacer(Modifier.height(20.dp))
    // The whole row is clickable, so tapping the label does the same as tapping the switch.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(T.elev)
        .clickable(onClick = toggle)
        .padding(horizontal = 16.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween
    ) {
      Text(
        text = stringResource(R.string.story_anonymous_toggle),
        color = T.textPrimary,
        fontSize = 16.sp,
        modifier = Modifier.weight(1f)
      )
      // The lock icon and its spacer appear only when hiding is not allowed.
      if (!canHideViewers) {
        Icon(
          painter = painterResource(R.drawable.ic_lock_16),
          contentDescription = null,
          tint = T.amber,
          modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
      }
      // checked is canHideViewers && hidden, so a locked switch always shows off. For example,
      // canHideViewers=false with hidden=true still renders unchecked.
      Switch(
        checked = canHideViewers && hidden,
        onCheckedChange = { toggle() },
        colors = SwitchDefaults.colors(
          checkedThumbColor = Color.White,
          checkedTrackColor = T.brand,
          uncheckedThumbColor = Color.White,
          uncheckedTrackColor = T.outline
        )
      )
    }
    Spacer(Modifier.height(20.dp))
    // Done only calls onDone. Changes are already reported as they happen, so nothing is saved
    // here.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(T.brand)
        .clickable(onClick = onDone)
        .padding(vertical = 14.dp),
      contentAlignment = Alignment.Center
    ) {
      Text(stringResource(R.string.story_people_done), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    Spacer(Modifier.height(16.dp))
  }
}
