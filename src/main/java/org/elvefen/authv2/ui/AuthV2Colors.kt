package org.elvefen.authv2.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Custom colour palette used by the auth v2 screens.
 */
@Immutable
data class AuthV2Colors(
  val background: Color,
  val backgroundGlow: Color,
  val card: Color,
  val elevatedContainer: Color,
  val cardOutline: Color,
  val searchContainer: Color,
  val sheet: Color,
  val dragHandle: Color,
  val googleContainer: Color,
  val googleOutline: Color,
  val disabledContainer: Color,
  val disabledContent: Color,
  val primary: Color,
  val textPrimary: Color,
  val textSecondary: Color,
  val textHint: Color,
  val chevron: Color,
  val divider: Color,
  val pendingOutline: Color,
  val selectedRow: Color,
  val danger: Color,
  val warning: Color,
  val warningBackground: Color,
  val inputSurface: Color,
  val inputBorder: Color,
  val cardSurface: Color,
  val onPrimary: Color,
)
