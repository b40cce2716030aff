/*
 * Key function that ignores its item and always returns null.
 */
package org.elvefen.authv2.ui

private object CountryPickerNestedNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
