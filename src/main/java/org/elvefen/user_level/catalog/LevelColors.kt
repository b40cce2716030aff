/*
 * Pairs a light and a deep color value, each held as a Long.
 */
package org.elvefen.user_level.catalog

data class LevelColors(val light: Long, val deep: Long)
