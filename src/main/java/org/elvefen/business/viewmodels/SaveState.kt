/*
 * Names four states that a save or load operation can be in.
 */
package org.elvefen.business.viewmodels

enum class SaveState {
    Done,
    Error,
    Loading,
    Loaded
}
