/*
 * Pairs the surface showing content with the source that led there.
 */
package org.elvefen.events.taxonomy

data class Placement(
    val surface: Surface,
    val source: Source,
)
