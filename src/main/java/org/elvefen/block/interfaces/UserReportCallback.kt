/*
 * Declares one callback that hands a selected report category id to its implementer.
 */
package org.elvefen.block.interfaces

interface UserReportCallback {
    fun selectedCategory(id: Int)
}
