/*
 * Generic single-method contract for converting SRC values into DST values.
 */
package org.elvefen.data.mapper

interface Mapper<SRC, DST> {
    fun transform(data: SRC): DST
}
