package org.elvefen.stories_v2.tray

/**
 * Геометрия трея.
 *
 * - `peek` — шаг горизонтальной решетки миникольца (px).
 * - `fanStep` — шаг вертикального разброса колец миникольца по рангу в промежуточном состоянии.
 * - `expanded/collapsedRadius` — радиусы для full/mini.
 * - `slotStride` — шаг между ячейками развернутого ряда.
 */
data class TrayMetrics(
    val sidePadding: Float,
    val slotStride: Float,
    val rowMidY: Float,
    val toolbarMidY: Float,
    val dockCenterX: Float,
    val expandedRadius: Float,
    val collapsedRadius: Float,
    val peek: Float,
    val fanStep: Float,
)
