/*
 * Renders the story publishing form: duration segments, audience choices, a "hidden from" row,
 * settings toggles, an optional caption card and a publish button pinned to the bottom. Every
 * value it shows comes from parameters (form, premium, publishing, hidden, allowDownload), and
 * every user action goes out through a callback. The screen therefore keeps no state of its own
 * beyond scroll position. Premium gating runs through two checks: without premium only the 24-hour
 * duration can be tapped, and premium audience rows route taps to onAudienceLocked instead of
 * onScope. While publishing, the content is dimmed, the button shows a spinner and an overlay
 * absorbs every touch.
 */
package org.elvefen.stories_v2.upload.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.domain.stories.model.StoryAudienceScope
import org.elvefen.stories_v2.analytics.storyImpression
import org.elvefen.stories_v2.viewmodel.HiddenUi
import org.elvefen.stories_v2.viewmodel.StoryComposerForm
import org.thoughtcrime.securesms.R

/**
 * Shorthand for StoryComposeTokens, so the styling below reads as T.surface, T.brand and so on.
 */
private val T = StoryComposeTokens

/**
 * Ring colour for an audience radio that is not selected; a selected radio fills with T.brand
 * instead.
 */
private val RadioOff = Color(0x66FFFFFF)

/**
 * Fill of the circle behind the hide icon in HiddenRow.
 */
private val HiddenGlyphBg = Color(0xFF3A3A3C)

/**
 * Hour values for the duration segments, drawn left to right in this order. DurationSegments
 * leaves only the value 24 tappable without premium, so removing 24 would leave non-premium users
 * no choice.
 */
private val DURATIONS = listOf(6, 12, 24, 48)

/**
 * Audience rows in display order. Entries with premium = true (PUBLIC and FOLLOWERS) are locked
 * for non-premium users. actionRes is the blue link text under the title. The LIST row is
 * special-cased in AudienceRow: tapping it opens the list action rather than selecting the scope
 * directly.
 */
private val AUDIENCE_OPTIONS = listOf(
  AudienceOption(StoryAudienceScope.PUBLIC, R.string.story_audience_public, R.string.story_audience_action_exclusions, R.drawable.ic_story_audience_public_24, listOf(Color(0xFF2D7FF9), Color(0xFF1E6FE0)), premium = true),
  AudienceOption(StoryAudienceScope.FOLLOWERS, R.string.story_audience_followers, R.string.story_audience_action_exclusions, R.drawable.ic_story_audience_followers_24, listOf(Color(0xFF5856D6), Color(0xFF7A5AE0)), premium = true),
  AudienceOption(StoryAudienceScope.CONTACTS, R.string.story_audience_contacts, R.string.story_audience_action_exclusions, R.drawable.ic_story_audience_contacts_24, listOf(Color(0xFFAF52DE), Color(0xFF9333EA))),
  AudienceOption(StoryAudienceScope.LIST, R.string.story_audience_list, R.string.story_audience_action_edit, R.drawable.ic_story_audience_star_24, listOf(Color(0xFF34C759), Color(0xFF2A9F4F))),
  AudienceOption(StoryAudienceScope.SELECTED, R.string.story_audience_selected, R.string.story_audience_action_select, R.drawable.ic_story_audience_followers_24, listOf(Color(0xFFFF9F0A), Color(0xFFF59E0B)))
)

/**
 * Stateless entry point. onAudienceClick receives the scope, a source tag ("row", "choose_list",
 * "select_people" or "edit_exclusions") and whether the row was locked. It always fires before the
 * more specific audience callback for the same tap. allowDownload hides both the download toggle
 * and the whole description section.
 */
@Composable
fun StoryUploadScreen(
  form: StoryComposerForm,
  premium: Boolean,
  publishing: Boolean,
  hidden: HiddenUi,
  allowDownload: Boolean = true,
  onClose: () -> Unit,
  onDuration: (Int) -> Unit,
  onScope: (StoryAudienceScope) -> Unit,
  onAudienceAction: (StoryAudienceScope) -> Unit,
  onAudienceLocked: (StoryAudienceScope) -> Unit,
  onAudienceClick: (StoryAudienceScope, String, Boolean) -> Unit,
  onAudienceShown: (StoryAudienceScope, Boolean) -> Unit,
  onHiddenClick: () -> Unit,
  onCaption: (String) -> Unit,
  onAllowReplies: (Boolean) -> Unit,
  onAllowDownload: (Boolean) -> Unit,
  onPublish: () -> Unit
) {
  // The outer Box exists so the touch-blocking overlay below can be stacked on top of the content
  // column.
  Box(modifier = Modifier.fillMaxSize().background(T.surface)) {
    // The alpha only dims the content; it does not block touches, which is the overlay's job.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.statusBars)
        .alpha(if (publishing) 0.6f else 1f)
    ) {
      TopBar(onClose = onClose)

      // weight(1f) gives the scrolling area whatever height the top bar and publish button leave,
      // so the button stays fixed at the bottom while the form scrolls.
      Column(
        modifier = Modifier
          .weight(1f)
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp)
      ) {
        SectionLabel(stringResource(R.string.story_compose_duration_section))
        DurationSegments(ttlHours = form.ttlHours, premium = premium, onDuration = onDuration)
        // The lock hint appears only for non-premium users, matching the locked segments above it.
        if (!premium) {
          PremiumDurationHint()
        }

        SectionLabel(stringResource(R.string.story_compose_audience_section))
        AudienceCard(
          scope = form.scope,
          premium = premium,
          listName = form.listName,
          onScope = onScope,
          onAudienceAction = onAudienceAction,
          onAudienceLocked = onAudienceLocked,
          onAudienceClick = onAudienceClick,
          onAudienceShown = onAudienceShown
        )

        SectionLabel(stringResource(R.string.story_compose_hidden_section))
        HiddenRow(hidden = hidden, onClick = onHiddenClick)

        SectionLabel(stringResource(R.string.story_compose_settings_section))
        SettingsCard(
          form = form,
          allowDownload = allowDownload,
          onAllowReplies = onAllowReplies,
          onAllowDownload = onAllowDownload
        )

        // Caption editing is offered only when allowDownload is true; the same flag gates the
        // download toggle in SettingsCard.
        if (allowDownload) {
          SectionLabel(stringResource(R.string.story_compose_description_section))
          DescriptionCard(form = form, onCaption = onCaption)
        }

        // Trailing space so the last card does not sit flush against the publish button area.
        Spacer(Modifier.height(20.dp))
      }

      // Padding by the union of the keyboard and navigation-bar insets lifts the button above the
      // keyboard while the caption is typed, and above the navigation bar otherwise.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
      ) {
        // Disabled while a publish is in flight or the caption exceeds its limit. For example, a
        // 201-character caption makes isCaptionOverLimit true and the button inert until text is
        // removed.
        PublishButton(
          enabled = !publishing && !form.isCaptionOverLimit,
          loading = publishing,
          onClick = onPublish
        )
      }
    }

    // Composed after the Column, so inside the Box it sits on top and receives pointer events
    // first. It exists only while publishing is true.
    if (publishing) {
      // Swallows all touches while the story is being published
      Box(
        modifier = Modifier
          .fillMaxSize()
          .pointerInput(Unit) {
            // The Unit key keeps this handler from restarting on recomposition. The endless loop
            // ends only when the overlay leaves composition and its coroutine is cancelled.
            awaitPointerEventScope {
              while (true) {
                // Consuming each change marks it handled, so clickables underneath ignore it.
                awaitPointerEvent().changes.forEach { it.consume() }
              }
            }
          }
      )
    }
  }
}

/**
 * The trailing 48dp spacer mirrors the 48dp close button, so the weighted title is centred across
 * the full width.
 */
@Composable
private fun TopBar(onClose: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(64.dp)
      .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Box(
      modifier = Modifier
        .size(48.dp)
        .clip(CircleShape)
        .clickable(onClick = onClose),
      contentAlignment = Alignment.Center
    ) {
      Icon(painterResource(R.drawable.ic_fluent_dismiss_24_regular), contentDescription = stringResource(R.string.story_close), modifier = Modifier.size(22.dp), tint = T.textPrimary)
    }
    Text(
      text = stringResource(R.string.story_compose_publish_title),
      modifier = Modifier.weight(1f),
      textAlign = TextAlign.Center,
      color = T.textPrimary,
      fontSize = 22.sp
    )
    Spacer(Modifier.size(48.dp))
  }
}

/**
 * Uppercases the given text with Kotlin's locale-invariant rules before drawing it.
 */
@Composable
private fun SectionLabel(text: String) {
  Text(
    text = text.uppercase(),
    color = T.textSecondary,
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium,
    modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 18.dp, bottom = 8.dp)
  )
}

/**
 * A segment is highlighted when its value equals ttlHours; if ttlHours is not in DURATIONS, none
 * is highlighted. Example: premium false and ttlHours 24 gives a highlighted "24" and lock icons
 * on 6, 12 and 48. A locked segment can still be highlighted if ttlHours already holds such a
 * value.
 */
@Composable
private fun DurationSegments(ttlHours: Int, premium: Boolean, onDuration: (Int) -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(13.dp))
      .background(T.segmentTrack)
      .padding(3.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp)
  ) {
    DURATIONS.forEach { hours ->
      val selected = hours == ttlHours
      // A locked segment has its clickable disabled, so onDuration is never called for it.
      val locked = hours != 24 && !premium
      Row(
        modifier = Modifier
          .weight(1f)
          .height(40.dp)
          .clip(RoundedCornerShape(10.dp))
          .background(if (selected) T.segmentOn else Color.Transparent)
          .clickable(enabled = !locked, onClick = { onDuration(hours) }),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The hour count is passed as a format argument to the string resource.
        Text(stringResource(R.string.story_compose_duration_hours, hours), color = if (selected) T.textPrimary else T.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (locked) {
          Spacer(Modifier.width(3.dp))
          Icon(painterResource(R.drawable.ic_lock_16), contentDescription = null, modifier = Modifier.size(11.dp), tint = T.amber)
        }
      }
    }
  }
}

@Composable
private fun PremiumDurationHint() {
  Row(modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(painterResource(R.drawable.ic_lock_16), contentDescription = null, modifier = Modifier.size(12.dp), tint = T.amber)
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.story_compose_premium_duration_hint), color = T.amber, fontSize = 12.5.sp)
  }
}

/**
 * Stacks one AudienceRow per option. A hairline divider goes between rows, indented 48dp, and none
 * follows the last row.
 */
@Composable
private fun AudienceCard(
  scope: StoryAudienceScope,
  premium: Boolean,
  listName: String?,
  onScope: (StoryAudienceScope) -> Unit,
  onAudienceAction: (StoryAudienceScope) -> Unit,
  onAudienceLocked: (StoryAudienceScope) -> Unit,
  onAudienceClick: (StoryAudienceScope, String, Boolean) -> Unit,
  onAudienceShown: (StoryAudienceScope, Boolean) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(T.elev)
  ) {
    AUDIENCE_OPTIONS.forEachIndexed { index, option ->
      AudienceRow(option, scope == option.scope, premium, listName, onScope, onAudienceAction, onAudienceLocked, onAudienceClick, onAudienceShown)
      if (index < AUDIENCE_OPTIONS.lastIndex) {
        Box(modifier = Modifier.fillMaxWidth().padding(start = 48.dp).height(0.5.dp).background(T.outline))
      }
    }
  }
}

/**
 * Has two tap targets: the whole row and, for unlocked options, the blue action link. A row tap
 * reports "row" to onAudienceClick and then picks one route. Locked rows go to onAudienceLocked,
 * the LIST row goes to onAudienceAction so a list can be chosen, and every other row goes to
 * onScope. selected can be true even for a locked row.
 */
@Composable
private fun AudienceRow(
  option: AudienceOption,
  selected: Boolean,
  premium: Boolean,
  listName: String?,
  onScope: (StoryAudienceScope) -> Unit,
  onAudienceAction: (StoryAudienceScope) -> Unit,
  onAudienceLocked: (StoryAudienceScope) -> Unit,
  onAudienceClick: (StoryAudienceScope, String, Boolean) -> Unit,
  onAudienceShown: (StoryAudienceScope, Boolean) -> Unit
) {
  // A row is locked only when its option needs premium and the user lacks it.
  val locked = option.premium && !premium
  val isList = option.scope == StoryAudienceScope.LIST
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .storyImpression("audience_${option.scope}") { onAudienceShown(option.scope, locked) }
      .clickable {
        onAudienceClick(option.scope, "row", locked)
        if (locked) onAudienceLocked(option.scope) else if (isList) onAudienceAction(option.scope) else onScope(option.scope)
      }
      .padding(horizontal = 14.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Radio indicator: a brand-filled circle with a check when selected, otherwise a RadioOff
    // ring. It is faded to half opacity on locked rows.
    Box(
      modifier = Modifier
        .size(22.dp)
        .alpha(if (locked) 0.5f else 1f)
        .clip(CircleShape)
        .then(if (selected) Modifier.background(T.brand) else Modifier.border(2.dp, RadioOff, CircleShape)),
      contentAlignment = Alignment.Center
    ) {
      if (selected) Icon(painterResource(R.drawable.ic_check_24_white), contentDescription = null, tint = Color.White, modifier = Modifier.size(13.dp))
    }
    Spacer(Modifier.width(12.dp))
    // Option icon on its gradient circle, faded slightly more than the radio when locked.
    Box(
      modifier = Modifier
        .size(32.dp)
        .alpha(if (locked) 0.55f else 1f)
        .clip(CircleShape)
        .background(Brush.linearGradient(option.gradient)),
      contentAlignment = Alignment.Center
    ) {
      Icon(painterResource(option.iconRes), contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f)) {
      Text(stringResource(option.titleRes), color = if (locked) T.textSecondary else T.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // Locked rows replace the action link with a premium badge, so they offer no second tap
      // target.
      if (locked) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(painterResource(R.drawable.ic_lock_16), contentDescription = null, modifier = Modifier.size(10.dp), tint = T.amber)
          Spacer(Modifier.width(4.dp))
          Text(stringResource(R.string.story_compose_premium_badge), color = T.amber, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
      } else {
        // This nested clickable takes the tap before the row does, so tapping the link fires only
        // this handler, not the row's selection logic.
        Row(
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier.clickable {
            // The source tag depends on the option: LIST gives "choose_list", SELECTED gives
            // "select_people" and every other option gives "edit_exclusions". locked is false here
            // because this branch only runs for unlocked rows.
            onAudienceClick(option.scope, if (isList) "choose_list" else if (option.scope == StoryAudienceScope.SELECTED) "select_people" else "edit_exclusions", false)
            onAudienceAction(option.scope)
          }
        ) {
          // Once a list name is set, the LIST row shows it in place of the generic action label; a
          // null name falls back to the label.
          Text(if (isList && listName != null) listName else stringResource(option.actionRes), color = T.brand, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
          Icon(painterResource(R.drawable.ic_baseline_chevron_right_24), contentDescription = null, modifier = Modifier.size(14.dp), tint = T.brand)
        }
      }
    }
  }
}

/**
 * Replies toggle always shown; the divider and download toggle appear only when allowDownload is
 * true.
 */
@Composable
private fun SettingsCard(
  form: StoryComposerForm,
  allowDownload: Boolean,
  onAllowReplies: (Boolean) -> Unit,
  onAllowDownload: (Boolean) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(T.elev)
  ) {
    SettingsToggleRow(stringResource(R.string.story_setting_allow_replies), form.allowReplies, onAllowReplies)
    if (allowDownload) {
      Box(modifier = Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(T.outline))
      SettingsToggleRow(stringResource(R.string.story_setting_allow_download), form.allowDownload, onAllowDownload)
    }
  }
}

/**
 * The Switch is controlled: it shows checked from the caller, and it flips only once the caller
 * updates the form in response to onCheckedChange.
 */
@Composable
private fun SettingsToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 52.dp)
      .padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(label, modifier = Modifier.weight(1f), color = T.textPrimary, fontSize = 15.sp)
    Switch(checked = checked, onCheckedChange = onCheckedChange)
  }
}

/**
 * Over-limit state comes from form.isCaptionOverLimit; 200 is used here only for display. Example:
 * captionLength 215 shows "215/200" in red, a red card border and an over-limit message given 15.
 */
@Composable
private fun DescriptionCard(form: StoryComposerForm, onCaption: (String) -> Unit) {
  val over = form.isCaptionOverLimit
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(T.elev)
      .then(if (over) Modifier.border(1.5.dp, T.red, RoundedCornerShape(16.dp)) else Modifier)
      .padding(14.dp)
  ) {
    // Controlled field: it shows form.caption, so onCaption must feed the new text back or typing
    // has no effect. Input beyond 200 characters is not cut off, only flagged. The decoration
    // draws a placeholder while the caption is empty.
    BasicTextField(
      value = form.caption,
      onValueChange = onCaption,
      modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
      textStyle = TextStyle(color = T.textPrimary, fontSize = 15.sp, lineHeight = 20.sp),
      cursorBrush = SolidColor(T.brand),
      decorationBox = { inner ->
        if (form.caption.isEmpty()) {
          Text(stringResource(R.string.story_compose_description_hint), color = T.textSecondary, fontSize = 15.sp)
        }
        inner()
      }
    )
    Text(
      text = "${form.captionLength}/200",
      color = if (over) T.red else T.textTertiary,
      fontSize = 12.sp,
      fontWeight = if (over) FontWeight.SemiBold else FontWeight.Normal,
      modifier = Modifier.align(Alignment.End).padding(top = 6.dp)
    )
  }
  // The message is drawn below the card rather than inside it.
  if (over) {
    Text(
      stringResource(R.string.story_compose_caption_over_limit, form.captionLength - 200),
      color = T.red,
      fontSize = 12.5.sp,
      modifier = Modifier.padding(start = 6.dp, top = 6.dp)
    )
  }
}

/**
 * One tappable card in every state. Loading shows a grey placeholder bar, Ready shows the count,
 * with a separate string for zero, and Unavailable shows only the title.
 */
@Composable
private fun HiddenRow(hidden: HiddenUi, onClick: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(T.elev)
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(HiddenGlyphBg), contentAlignment = Alignment.Center) {
      Icon(painterResource(R.drawable.ic_hide_target), contentDescription = null, tint = T.textSecondary, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f)) {
      Text(stringResource(R.string.story_hidden_row_title), color = T.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
      when (hidden) {
        HiddenUi.Loading -> Box(modifier = Modifier.padding(top = 5.dp).width(130.dp).height(11.dp).clip(RoundedCornerShape(4.dp)).background(T.segmentTrack))
        is HiddenUi.Ready -> Text(
          if (hidden.count == 0) stringResource(R.string.story_hidden_count_zero) else stringResource(R.string.story_hidden_count, hidden.count),
          color = T.textSecondary,
          fontSize = 13.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        HiddenUi.Unavailable -> Unit
      }
    }
    Spacer(Modifier.width(8.dp))
    Icon(painterResource(R.drawable.ic_baseline_chevron_right_24), contentDescription = null, tint = T.textTertiary, modifier = Modifier.size(18.dp))
  }
}

/**
 * A corner radius of 26dp on a 52dp-tall box is half the height, so the ends are fully round. When
 * disabled, the fill drops to half-alpha brand and taps are ignored; while loading, the label is
 * swapped for a spinner.
 */
@Composable
private fun PublishButton(enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp)
  ) {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(52.dp)
        .clip(RoundedCornerShape(26.dp))
        .background(if (enabled) T.brand else T.brand.copy(alpha = 0.5f))
        .clickable(enabled = enabled, onClick = onClick),
      contentAlignment = Alignment.Center
    ) {
      if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.4.dp)
      } else {
        Text(stringResource(R.string.story_compose_publish), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
      }
    }
  }
}
