/*
 * Maps each list item to a view holder by the item's exact runtime class. registerFactory stores a
 * factory and records its list index under that class. getItemViewType looks the index up,
 * RecyclerView hands it back as viewType, and onCreateViewHolder uses it to pick the factory.
 * Binding and diffing then cast each model to its own type, and the diff callback first checks
 * that both classes match.
 */
package org.thoughtcrime.securesms.util.adapter.mapping

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import org.thoughtcrime.securesms.components.settings.DSLSettingsPreferences

/**
 * A list adapter that shows each [MappingModel] with the view holder registered for its class
 * (stands in for the missing host class). The rows of the settings DSL
 * ([org.thoughtcrime.securesms.components.settings.configure]) are registered from the start;
 * other models are registered with [registerFactory].
 */
open class MappingAdapter : ListAdapter<MappingModel<*>, MappingViewHolder<*>>(MappingDiffCallback()) {

  private val itemTypes = HashMap<Class<*>, Int>()
  private val factories = ArrayList<Factory<*>>()

  /**
   * This runs after itemTypes and factories are set up, since Kotlin runs initialisers in
   * declaration order; placed above them, the registration would find both fields still null.
   */
  init {
    DSLSettingsPreferences.register(this)
  }

  fun <T : MappingModel<T>> registerFactory(clazz: Class<T>, factory: Factory<T>) {
    // The index is read before the append, so the first factory gets 0 and the second gets 1.
    // Registering a class again points it at the new index.
    itemTypes[clazz] = factories.size
    factories += factory
  }

  override fun getItemViewType(position: Int): Int {
    val clazz = getItem(position).javaClass
    // The lookup is by exact class, so a subclass of a registered model has no view type and
    // throws here.
    return itemTypes[clazz] ?: throw IllegalStateException("No view holder registered for ${clazz.name}")
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MappingViewHolder<*> =
    factories[viewType].createViewHolder(parent)

  override fun onBindViewHolder(holder: MappingViewHolder<*>, position: Int) {
    bind(holder, getItem(position))
  }

  override fun onBindViewHolder(holder: MappingViewHolder<*>, position: Int, payloads: MutableList<Any>) {
    // The payloads are stored before binding so that bind sees this update's payloads; an empty
    // list clears the ones from the last partial bind.
    holder.setPayload(payloads)
    bind(holder, getItem(position))
  }

  @Suppress("UNCHECKED_CAST")
  private fun bind(holder: MappingViewHolder<*>, model: MappingModel<*>) {
    (holder as MappingViewHolder<Any>).bind(model)
  }

  private class MappingDiffCallback : DiffUtil.ItemCallback<MappingModel<*>>() {
    @Suppress("UNCHECKED_CAST")
    override fun areItemsTheSame(oldItem: MappingModel<*>, newItem: MappingModel<*>): Boolean =
      oldItem.javaClass == newItem.javaClass && (oldItem as MappingModel<Any>).areItemsTheSame(newItem)

    @Suppress("UNCHECKED_CAST")
    override fun areContentsTheSame(oldItem: MappingModel<*>, newItem: MappingModel<*>): Boolean =
      oldItem.javaClass == newItem.javaClass && (oldItem as MappingModel<Any>).areContentsTheSame(newItem)

    @Suppress("UNCHECKED_CAST")
    override fun getChangePayload(oldItem: MappingModel<*>, newItem: MappingModel<*>): Any? =
      if (oldItem.javaClass == newItem.javaClass) (oldItem as MappingModel<Any>).getChangePayload(newItem) else null
  }
}
