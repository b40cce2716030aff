/*
 * Acts as a zero-argument producer of the ContentRefreshViewModel, suited to a lazy delegate. Each
 * call looks up the owner's store, picks creation extras and the fragment's Koin scope, then lets
 * Koin return the model held in that store or build one there.
 */
package org.elvefen.reels

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.elvefen.content_base.view_model.ContentRefreshViewModel

/**
 * Resolves the [ContentRefreshViewModel] through Koin for the given fragment.
 */
internal class ReelsFragmentContentRefreshViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ContentRefreshViewModel> {

    /**
     * Returns an instance of [ContentRefreshViewModel].
     */
    override fun invoke(): ContentRefreshViewModel {
        // The owner is asked again on each call, so the store used follows whatever owner it
        // returns at that moment.
        val viewModelStore: ViewModelStore = ownerProducer().viewModelStore
        // Fragment default extras apply only when no extras producer was given.
        val coreExtras: CreationExtras = extrasProducer?.invoke()
            ?: fragment.defaultViewModelCreationExtras
        val viewModelScope: Scope = fragment.getKoinScope()
        return resolveViewModel(
            ContentRefreshViewModel::class,
            viewModelStore,
            extras = coreExtras,
            qualifier = qualifier,
            scope = viewModelScope,
            parameters = parameters
        )
    }
}
