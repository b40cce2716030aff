/*
 * Immutable value holding one perk's fields; data-class equality compares all seven.
 */
package org.elvefen.domain.model

data class LevelPerk(
    val key:         String,
    val minLevel:    Int,
    val isCreator:   Boolean,
    val title:       String,
    val description: String,
    val iconUrl:     String,
    val iconBg:      Long,
)
