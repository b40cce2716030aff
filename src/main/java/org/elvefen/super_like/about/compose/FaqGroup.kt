/*
 * Renders the about screen's FAQ section by turning a fixed list of string-resource pairs into one
 * collapsible row per entry inside a shared card. Each row keeps its own saved expanded flag,
 * which is toggled by tapping the question line. That flag drives both the chevron's rotation and
 * the animated reveal of the answer.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

/**
 * Order here is display order. Each pair holds resource ids that are resolved to text only during
 * composition, so the current locale applies.
 */
private val FaqItems: List<FaqItem> = listOf(
    FaqItem(R.string.SuperLike_about_faq_1_q, R.string.SuperLike_about_faq_1_a),
    FaqItem(R.string.SuperLike_about_faq_2_q, R.string.SuperLike_about_faq_2_a),
    FaqItem(R.string.SuperLike_about_faq_3_q, R.string.SuperLike_about_faq_3_a),
    FaqItem(R.string.SuperLike_about_faq_4_q, R.string.SuperLike_about_faq_4_a)
)

/**
 * FAQ group — eyebrow header + card containing 4 expandable Q/A rows.
 */
@Composable
fun FaqGroup() {
  Column(modifier = Modifier.fillMaxWidth()) {
    AboutEyebrow(stringResource(R.string.SuperLike_about_faq_eyebrow))
    AboutCard(contentPadding = PaddingValues(horizontal = 16.dp)) {
      FaqItems.forEach { item ->
        FaqRow(stringResource(item.questionRes), stringResource(item.answerRes))
      }
    }
  }
}

@Composable
private fun FaqRow(question: String, answer: String) {
  val palette = rememberAboutPalette()
  // The question text is a key, so the flag survives recreation but resets to collapsed if that
  // text changes, for example after a locale switch.
  var expanded by rememberSaveable(question) { mutableStateOf(false) }
  Column(modifier = Modifier.fillMaxWidth()) {
    // Clickable comes before padding, so the 14dp vertical padding is part of the tap target.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable { expanded = !expanded }
        .padding(vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // weight(1f) gives the question all the width left after the 14dp chevron and 12dp gap, so
      // long questions wrap instead of pushing the icon out.
      Text(
        text = question,
        modifier = Modifier.weight(1f),
        color = palette.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = interFont
      )
      // Rotation is set in the graphics layer and switches straight between 0 and 90 degrees, so
      // the right chevron points down while expanded without a relayout.
      Icon(
        painter = painterResource(R.drawable.ic_baseline_chevron_right_24),
        contentDescription = null,
        modifier = Modifier
          .size(14.dp)
          .graphicsLayer { rotationZ = if (expanded) 90f else 0f },
        tint = palette.textHint
      )
    }
    // The size change runs 250 ms and the fade 200 ms, so on expand the answer is fully opaque 50
    // ms before the height finishes growing.
    AnimatedVisibility(
      visible = expanded,
      enter = expandVertically(tween(EXPAND_DURATION_MS)) +
        fadeIn(tween(FADE_DURATION_MS)),
      exit = shrinkVertically(tween(EXPAND_DURATION_MS)) +
        fadeOut(tween(FADE_DURATION_MS))
    ) {
      Text(
        text = answer,
        modifier = Modifier
          .fillMaxWidth()
          .padding(bottom = 16.dp, end = 24.dp),
        color = palette.textSecondary,
        fontSize = 14.sp,
        fontFamily = interFont
      )
    }
  }
}

/**
 * Both constants are used for enter and exit, so collapsing mirrors expanding.
 */
private const val EXPAND_DURATION_MS = 250
private const val FADE_DURATION_MS = 200

private data class FaqItem(val questionRes: Int, val answerRes: Int)
