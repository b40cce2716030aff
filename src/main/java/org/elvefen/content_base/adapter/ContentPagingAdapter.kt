/*
 * Paging adapter base that keeps a single selected position and routes partial updates to hooks in
 * subclasses. A full bind goes to the three-argument onBindViewHolder with the row's selected
 * state. A payload bind passes Selection, StoryRing and ContentComparator.StatePayload payloads to
 * onSelection, onStoryRing and onStatePayload. setSelected and refreshStoryRings create the first
 * two payload kinds, and DiffUtil supplies StatePayload.
 */
package org.elvefen.content_base.adapter

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

abstract class ContentPagingAdapter<T : Any, Y : RecyclerView.ViewHolder>(
    diffCallback: DiffUtil.ItemCallback<T>
) : PagingDataAdapter<T, Y>(diffCallback) {

    /**
     * Holds at most one selected index, with NO_POSITION meaning nothing is selected. Nothing here
     * moves it when pages insert or remove rows before it.
     */
    private var mSelectedPosition = RecyclerView.NO_POSITION

    // ═══════════════════════════════════════════════════════════
    // ABSTRACT
    // ═══════════════════════════════════════════════════════════

    /** Tạo ViewHolder (parent, viewType) */
    abstract override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Y

    /** Bind đầy đủ, kèm trạng thái item có đang được chọn không */
    abstract fun onBindViewHolder(
        holder: Y,
        position: Int,
        selected: Boolean
    )

    /** Update selection: selected = true/false */
    abstract fun onSelection(
        holder: Y,
        selected: Boolean
    )

    /** Update story ring variant */
    abstract fun onStoryRing(
        holder: Y,
        position: Int
    )

    /*Update State change*/
    abstract fun onStatePayload(
        holder: Y,
        payload: ContentComparator.StatePayload
    )

    // ═══════════════════════════════════════════════════════════
    // FULL BIND
    // ═══════════════════════════════════════════════════════════

    override fun onBindViewHolder(
        holder: Y,
        position: Int
    ) {
        // The selected state is read at bind time, so a recycled holder always shows the right
        // state for its new position.
        onBindViewHolder(
            holder,
            position,
            position == mSelectedPosition
        )
    }

    // ═══════════════════════════════════════════════════════════
    // PARTIAL BIND (PAYLOAD PIPELINE)
    // ═══════════════════════════════════════════════════════════

    override fun onBindViewHolder(
        holder: Y,
        position: Int,
        payloads: MutableList<Any>
    ) {

        // An empty list means a full bind, and RecyclerView's default implementation sends it to
        // the two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // RecyclerView can merge several notifications into one list, so the payloads are applied
        // in order. For example, Selection(true) followed by a StatePayload runs onSelection and
        // then onStatePayload.
        for (payload in payloads) {
            when (payload) {

                is Payload.Selection -> {
                    onSelection(holder, payload.selected)
                }

                is Payload.StoryRing -> {
                    onStoryRing(holder, position)
                }

                is ContentComparator.StatePayload ->{
                    onStatePayload(holder, payload)
                }

                else -> {
                    // A payload of any other type falls back to a full bind.
                    super.onBindViewHolder(holder, position, payloads)
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // PUBLIC OPS
    // ═══════════════════════════════════════════════════════════

    fun setSelected(newPosition: Int) {
        // Choosing the row that is already selected sends no notifications.
        if (mSelectedPosition == newPosition) return

        val oldPosition = mSelectedPosition
        mSelectedPosition = newPosition

        // The old row is cleared first. Passing NO_POSITION clears the selection without selecting
        // another row.
        if (oldPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(
                oldPosition,
                Payload.Selection(false)
            )
        }

        if (newPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(
                newPosition,
                Payload.Selection(true)
            )
        }
    }

    fun refreshStoryRings() {
        // Marks every row for a ring-only redraw, and sends nothing when the adapter is empty.
        if (itemCount > 0) {
            notifyItemRangeChanged(
                0,
                itemCount,
                Payload.StoryRing
            )
        }
    }

    // ═══════════════════════════════════════════════════════════
    // PAYLOAD
    // ═══════════════════════════════════════════════════════════

    sealed class Payload {

        data class Selection(
            val selected: Boolean
        ) : Payload()

        /**
         * Carries no state, because onStoryRing takes the position from the bind call itself.
         */
        data object StoryRing : Payload()



    }
}
