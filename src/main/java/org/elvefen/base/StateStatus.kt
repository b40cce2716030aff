/*
 * The three phases a ModelState can report: in progress, failed, or succeeded.
 */
package org.elvefen.base

enum class StateStatus {
    Loading,
    Error,
    Success
}
