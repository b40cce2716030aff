/*
 * Builds the app's Material3 type scale once, when first accessed, by starting from the library's
 * default Typography and replacing only font size, line height and letter spacing on eleven text
 * styles. The display styles and headlineSmall are left at their defaults.
 */
package org.elvefen.ui.compose.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.unit.sp

/**
 * Material3 typography used by [LinkTheme].
 */
val LinkTypography: Typography = run {
  // Each override copies a style from this default set, so font family, weight and other unlisted
  // properties carry over unchanged.
  val baseline = Typography()

  // Letter spacing here is given in sp, an absolute amount, not a fraction of font size. For
  // example, bodyLarge gets 0.0125sp between letters and 22sp line height for 16sp text.
  baseline.copy(
    headlineLarge = baseline.headlineLarge.copy(
      fontSize = 32.sp,
      lineHeight = 40.sp,
      letterSpacing = 0.sp
    ),

    headlineMedium = baseline.headlineMedium.copy(
      fontSize = 28.sp,
      lineHeight = 36.sp,
      letterSpacing = 0.sp
    ),

    titleLarge = baseline.titleLarge.copy(
      fontSize = 22.sp,
      lineHeight = 28.sp,
      letterSpacing = 0.sp
    ),

    titleMedium = baseline.titleMedium.copy(
      fontSize = 18.sp,
      lineHeight = 24.sp,
      letterSpacing = 0.0125.sp
    ),

    titleSmall = baseline.titleSmall.copy(
      fontSize = 16.sp,
      lineHeight = 22.sp,
      letterSpacing = 0.0125.sp
    ),

    bodyLarge = baseline.bodyLarge.copy(
      fontSize = 16.sp,
      lineHeight = 22.sp,
      letterSpacing = 0.0125.sp
    ),

    bodyMedium = baseline.bodyMedium.copy(
      fontSize = 14.sp,
      lineHeight = 20.sp,
      letterSpacing = 0.0107.sp
    ),

    bodySmall = baseline.bodySmall.copy(
      fontSize = 13.sp,
      lineHeight = 16.sp,
      letterSpacing = 0.0192.sp
    ),

    labelLarge = baseline.labelLarge.copy(
      fontSize = 14.sp,
      lineHeight = 20.sp,
      letterSpacing = 0.0107.sp
    ),

    labelMedium = baseline.labelMedium.copy(
      fontSize = 13.sp,
      lineHeight = 16.sp,
      letterSpacing = 0.0192.sp
    ),

    labelSmall = baseline.labelSmall.copy(
      fontSize = 12.sp,
      lineHeight = 16.sp,
      letterSpacing = 0.025.sp
    )
  )
}
