package org.elvefen.stories_v2.tray

/**
 * Mutable geometry of one ring: center, radius and alpha.
 */
class RingPlacement(
  var cx: Float = 0f,
  var cy: Float = 0f,
  var radius: Float = 0f,
  var alpha: Float = 0f
)
