package org.thoughtcrime.securesms.util.adapter.mapping

/**
 * One item of a [MappingAdapter] list (stands in for the missing host class); the adapter compares
 * items with these methods to animate list changes.
 */
interface MappingModel<T> {
  fun areItemsTheSame(newItem: T): Boolean
  fun areContentsTheSame(newItem: T): Boolean
  fun getChangePayload(newItem: T): Any? = null
}

/** A list of [MappingModel]s, as a [MappingAdapter] takes it. */
class MappingModelList : ArrayList<MappingModel<*>>()
