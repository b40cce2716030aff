/*
 * Declares a public compile-time constant STREAK_TARGET with the value seven.
 */
package org.elvefen.user_level.catalog

public const val STREAK_TARGET: Int = 7
