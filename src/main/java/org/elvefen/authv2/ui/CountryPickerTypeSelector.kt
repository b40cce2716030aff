/*
 * Looks up the item at an index and returns contentType applied to it.
 */
package org.elvefen.authv2.ui

private class CountryPickerTypeSelector(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
