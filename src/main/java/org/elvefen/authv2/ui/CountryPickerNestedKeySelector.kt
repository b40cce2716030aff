/*
 * Looks up the item at an index and returns key applied to it.
 */
package org.elvefen.authv2.ui

private class CountryPickerNestedKeySelector(
  private val key: (Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
