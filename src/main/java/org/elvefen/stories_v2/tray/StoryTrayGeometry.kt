package org.elvefen.stories_v2.tray

import java.util.ArrayList
import kotlin.math.pow

/**
 * Чистая геометрия трея — без контекста и GraphicsLayer.
 */
object StoryTrayGeometry {
    /** Порог snap'а: ниже — уезжает в full (0), выше — становится mini (1). */
    const val SNAP_THRESHOLD = 0.5f

    /** Показатели степени стаггера по рангу в миникольце; для рангов вне массива — последний. */
    private val STAGGER_EXP = floatArrayOf(0.85f, 0.92f, 1.0f)

    /** Кольца вне миникольца гаснут на отрезке collapse [0, FOLD_OUT]. */
    const val FOLD_OUT = 0.3f

    /** Не более 3 отфильтрованных индексов в миникольце. */
    const val MINI_CAP = 3

    /** Self-копия гаснет: alpha 1 -> 0 на отрезке collapse [0, SELF_FOLD_FADE]. */
    const val SELF_FOLD_FADE = 0.6f

    /**
     * По списку индексов picked = [i for i in indices if i != selfIdx]
     * возвращает первые [MINI_CAP]. Если selfUnread — Self не отфильтровывается.
     */
    fun miniIndices(
        count: Int,
        selfIndex: Int,
        selfUnread: Boolean,
    ): List<Int> {
        // Self is skipped only when it is read. With count 5 and selfIndex 0, selfUnread false
        // gives [1, 2, 3] and true gives [0, 1, 2].
        if (count <= 0) return emptyList()
        val out = ArrayList<Int>(MINI_CAP)
        for (i in 0 until count) {
            if (!selfUnread && i == selfIndex) continue
            out += i
            if (out.size >= MINI_CAP) break
        }
        return out
    }

    /**
     * Стаггеренный коэффициент уезда кольца `rank` при `collapse`: collapse в степени STAGGER_EXP[rank].
     * 0 = стоит на месте, 1 = уехал к миниатюре в свой слот.
     */
    fun cellCollapse(
        rank: Int,
        collapse: Float,
    ): Float {
        // Ranks outside the array, including negative ones, use the last exponent, 1.0, which is
        // linear. At collapse 0.5, rank 0 gives 0.5^0.85 ≈ 0.555, so lower ranks move ahead.
        val curve = if (rank in STAGGER_EXP.indices) STAGGER_EXP[rank] else STAGGER_EXP.last()
        return collapse.pow(curve)
    }

    /**
     * Позиция/размер/alpha кольца `index`.
     *
     *   collapse  — вертикальный collapse, 0=full, 1=mini.
     *   collapseX — горизонтальный collapse; выход за [0, 1] продолжает x линейно.
     *
     * x: из ячейки к слоту миникольца по стаггеренной кривой.
     * y: от rowMidY к toolbarMidY, плюс дуга 4p(1-p), растущая с рангом.
     *
     * @param miniRank ранг в миникольце, либо <0 если кольцо не попало в топ-3.
     * @param miniCount общее число отфильтрованных (размер горизонтальной решетки).
     */
    fun placeRing(
        index: Int,
        miniRank: Int,
        miniCount: Int,
        collapse: Float,
        scrollOffset: Float,
        m: TrayMetrics,
        collapseX: Float = collapse,
        out: RingPlacement = RingPlacement(),
    ): RingPlacement {
        // ячейка (full)
        val xF = m.sidePadding + m.expandedRadius + index * m.slotStride - scrollOffset
        // y and radius always use the clamped p, so only x can overshoot via collapseX.
        val p = collapse.coerceIn(0f, 1f)

        if (miniRank < 0) {
            // не вошло в миникольцо — остается в ячейке по x и гаснет
            out.cx = xF
            out.cy = m.rowMidY.lerp(m.toolbarMidY, p)
            out.radius = m.expandedRadius
            // Alpha reaches 0 at p = FOLD_OUT. For example, p 0.15 gives alpha 0.5.
            out.alpha = 1f - (p / FOLD_OUT).coerceIn(0f, 1f)
            return out
        }

        val px = collapseX.coerceIn(0f, 1f)
        val cxMiniBase = miniRank.toFloat()
        // Slots are centred on dockCenterX. With miniCount 3 and peek 10, ranks 0..2 sit at -10, 0
        // and +10.
        val fannedCx = m.dockCenterX + (cxMiniBase - (miniCount - 1) / 2f) * m.peek
        val cell = cellCollapse(miniRank, px)
        val innerX = xF.lerp(fannedCx, cell)
        val xMix = fannedCx - xF
        // px clamps the stagger curve, and collapseX - px is the overshoot beyond [0, 1]. The
        // overshoot carries x on linearly along fannedCx - xF. For example, collapseX 1.2 gives
        // fannedCx + 0.2 * (fannedCx - xF).
        out.cx = innerX + xMix * (collapseX - px)

        // The arch is 0 at p = 0 and p = 1 and peaks at 1 when p = 0.5. At p = 0.5, rank 2 sits 2
        // * fanStep below the shared y.
        val leaderArch = 4f * p * (1f - p)
        out.cy =
            m.rowMidY.lerp(m.toolbarMidY, p) +
            miniRank.toFloat() * m.fanStep * leaderArch

        out.radius = m.expandedRadius.lerp(m.collapsedRadius, p)
        out.alpha = 1f
        return out
    }

    /**
     * Self в folding-сценах: остается в своей ячейке по x.
     * Alpha исчезает на интервале [0, SELF_FOLD_FADE].
     */
    fun placeSelfFold(
        index: Int,
        collapse: Float,
        scrollOffset: Float,
        m: TrayMetrics,
        out: RingPlacement = RingPlacement(),
    ): RingPlacement {
        val xF = m.sidePadding + m.expandedRadius + index * m.slotStride - scrollOffset
        val y = m.rowMidY.lerp(m.toolbarMidY, collapse.coerceIn(0f, 1f))
        out.cx = xF
        out.cy = y
        out.radius = m.expandedRadius.lerp(m.collapsedRadius, collapse.coerceIn(0f, 1f))
        // Alpha is 0 once collapse reaches 0.6. For example, collapse 0.3 gives 0.5.
        out.alpha = (1f - (collapse.coerceIn(0f, 1f) / SELF_FOLD_FADE)).coerceIn(0f, 1f)
        return out
    }

    /** Linear interpolation для floats: a + (b - a) * t. */
    private fun Float.lerp(
        b: Float,
        t: Float,
    ): Float = this + (b - this) * t

    /** По progress выбирает цель snap'а: 0 или 1. */
    fun snapTarget(collapse: Float): Float = if (collapse < SNAP_THRESHOLD) 0f else 1f
}
