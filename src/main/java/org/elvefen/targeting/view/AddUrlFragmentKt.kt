@file:JvmName("AddUrlFragmentKt")

package org.elvefen.targeting.view

/**
 * Uses the Class's toString, so the tag is "class " followed by the fully qualified name.
 */
private val TAG = AddUrlFragment::class.java.toString()
