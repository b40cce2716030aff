/*
 * Load outcome: still loading, failed, loaded empty, or loaded with data.
 */
package org.elvefen.stories_v2.viewmodel

enum class Phase { Loading, Error, Empty, Content }
