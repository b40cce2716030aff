/*
 * Returns the key of the item at an index by applying key.
 */
package org.elvefen.authv2.ui

private class CountryPickerKeySelector(
  private val key: (Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
