/*
 * Ignores the item passed in and returns null as its key.
 */
package org.elvefen.authv2.ui

private object CountryPickerNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
