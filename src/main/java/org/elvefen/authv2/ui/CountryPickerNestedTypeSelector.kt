/*
 * Returns the content type of the item at an index through contentType.
 */
package org.elvefen.authv2.ui

private class CountryPickerNestedTypeSelector(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
