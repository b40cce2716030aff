/*
 * Resolves ContentActionsViewModel through Koin against the host activity's ViewModelStore rather
 * than the fragment's, so fragments of one activity that read this property share one instance.
 */
package org.elvefen.reels

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.elvefen.content_base.bottomsheet.more_actions.ContentActionsViewModel

@Suppress("FunctionNaming", "FunctionName")
internal val Fragment.activityContentActionsViewModel: ContentActionsViewModel
  get() {
    // No qualifier, extras producer or parameters are given, so Koin's default definition for the
    // class is used.
    val qualifier: Qualifier? = null
    // The activity owns the store, and requireActivity throws when the fragment is not attached,
    // so read this only while attached.
    val ownerProducer: () -> ViewModelStoreOwner = { requireActivity() }
    val extrasProducer: (() -> CreationExtras)? = null
    val parameters: ParametersDefinition? = null
    val viewModelStore = ownerProducer().viewModelStore
    // Fall back to the fragment's own creation extras when none are supplied
    val extras = extrasProducer?.invoke() ?: defaultViewModelCreationExtras
    return resolveViewModel(
      ContentActionsViewModel::class,
      viewModelStore,
      extras = extras,
      qualifier = qualifier,
      scope = getKoinScope(),
      parameters = parameters,
    )
  }
