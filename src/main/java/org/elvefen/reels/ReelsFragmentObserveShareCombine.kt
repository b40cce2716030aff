/*
 * Merges two flags into one that is true when read, write or both are true.
 */
package org.elvefen.reels

@Suppress("FunctionNaming", "FunctionName")
internal val ReelsFragment.observeShareCombine: suspend (Boolean, Boolean) -> Boolean
    get() = { read, write -> read || write }
