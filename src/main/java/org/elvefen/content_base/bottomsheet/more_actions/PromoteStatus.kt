/*
 * Pairs each promotion state with an optional numeric code, a label, an optional tint and flags
 * for tapping and showing statistics; from maps a code to a state.
 */
package org.elvefen.content_base.bottomsheet.more_actions

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import org.thoughtcrime.securesms.R

public enum class PromoteStatus(
  val code: Int?,
  @param:StringRes val labelRes: Int,
  @param:ColorRes val tintRes: Int?,
  val isClickable: Boolean,
  val showStatistics: Boolean,
) {
  UNDER_REVIEW(code = 2, labelRes = R.string.under_review, tintRes = R.color.orange_700, isClickable = false, showStatistics = false),

  UNPAID(code = 3, labelRes = R.string.status_unpaid, tintRes = R.color.signal_alert_primary, isClickable = false, showStatistics = false),

  BEING_PROMOTED(code = 6, labelRes = R.string.being_promoted, tintRes = R.color.signal_colorPrimary, isClickable = false, showStatistics = true),

  // fallback for codes without a matching status
  ELIGIBLE(code = null, labelRes = R.string.target_view, tintRes = null, isClickable = true, showStatistics = false);

  public companion object {
    /**
     * Returns the first entry with an equal code, so from(6) gives BEING_PROMOTED and from(4) or
     * from(null) gives ELIGIBLE.
     */
    public fun from(code: Int?): PromoteStatus =
      entries.firstOrNull { it.code == code } ?: ELIGIBLE
  }
}
