/*
 * Exposes setRefreshing as a function value bound to this view model.
 */
package org.elvefen.reels

import org.elvefen.content_base.view_model.ContentRefreshViewModel

@Suppress("FunctionNaming", "FunctionName")
internal val ContentRefreshViewModel.refreshSetter: (Boolean) -> Unit
  get() = this::setRefreshing
