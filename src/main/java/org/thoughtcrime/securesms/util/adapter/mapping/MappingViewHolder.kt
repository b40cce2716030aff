package org.thoughtcrime.securesms.util.adapter.mapping

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

/** Shows one kind of [MappingModel] (stands in for the missing host class). */
abstract class MappingViewHolder<Model>(itemView: View) : RecyclerView.ViewHolder(itemView) {

  protected val context: Context = itemView.context

  protected val payload: MutableList<Any> = mutableListOf()

  fun <T : View> findViewById(@IdRes id: Int): T = itemView.findViewById(id)

  abstract fun bind(model: Model)

  fun setPayload(payload: List<Any>) {
    this.payload.clear()
    this.payload.addAll(payload)
  }
}

/** Makes the view holders of one kind of model. */
fun interface Factory<T> {
  fun createViewHolder(parent: ViewGroup): MappingViewHolder<T>
}

/** A [Factory] that inflates [layout] and hands the view to [creator]. */
class LayoutFactory<T>(
  private val creator: (View) -> MappingViewHolder<T>,
  @LayoutRes private val layout: Int
) : Factory<T> {
  override fun createViewHolder(parent: ViewGroup): MappingViewHolder<T> =
    creator(LayoutInflater.from(parent.context).inflate(layout, parent, false))
}
